/*
 * Marks a task completed, trying the server first and otherwise saving it locally for later sync.
 * When online it stamps the current time and calls ApiClient.completeTaskOffline, returning that
 * result if it succeeds. Otherwise the completion is saved through OfflineTaskManager, and the
 * caller still gets a success whose message promises later sync.
 */
package com.example.tag_app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun completeTaskRequest(
    context: Context,
    token: String,
    taskId: Int,
    comment: String?,
    photoIds: List<Int>?
): Result<CompleteTaskResponse> = withContext(Dispatchers.IO) {
    try {
        val isOnline = NetworkUtils.isNetworkAvailable(context)
        val offlineTaskManager = OfflineTaskManager(context)

        if (isOnline) {
            // The time is formatted in the Asia/Yekaterinburg zone, whatever the device's zone.
            val completedAt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault()).apply {
                timeZone = java.util.TimeZone.getTimeZone("Asia/Yekaterinburg")
            }.format(java.util.Date())

            val onlineResult = ApiClient.completeTaskOffline(
                token = token,
                taskId = taskId,
                completedAtFormatted = completedAt,
                context = context,
                comment = comment,
                photoIds = photoIds
            )

            // A failed online result is dropped without its error, falling through to the local
            // save.
            if (onlineResult.isSuccess) {
                return@withContext onlineResult
            }
        }

        // Если офлайн или онлайн-запрос не удался, сохраняем для отложенной синхронизации
        val saveResult = offlineTaskManager.saveTaskCompletionOffline(taskId, comment, photoIds)
        if (saveResult.isSuccess) {
            Result.success(CompleteTaskResponse(
                success = true,
                message = "Задача отмечена как выполненная. Будет синхронизирована при следующем подключении к интернету."
            ))
        } else {
            val error = saveResult.exceptionOrNull()
            if (error != null) {
                Result.failure(Exception("Ошибка сохранения завершения задачи: ${error.message}"))
            } else {
                Result.failure(Exception("Неизвестная ошибка"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
