/*
 * Runs as a background job that sends tasks completed offline to the server. It gets the session
 * token, loads the pending tasks, and handles each one in turn. For each task it uploads the local
 * photos, adds the returned ids to the photo ids already stored, and sends the completion with a
 * formatted time. A task the server accepts is marked synced. A task it rejects is stored as
 * FAILED with the error text. Any exception thrown along the way ends the whole run with a retry.
 */
package com.example.tag_app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File
import java.util.Date
import org.json.JSONArray

class TaskSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val database = AppDatabase.getDatabase(applicationContext)
            val taskDao = database.taskDao()
            val sessionManager = SessionManager(applicationContext)
            // Without a token nothing can be sent, so the job asks to be retried.
            val token = sessionManager.getToken()
                ?: return Result.retry()

            val pendingTasks = taskDao.getPendingTasks()
            if (pendingTasks.isEmpty()) return Result.success()

            var successCount = 0

            for (task in pendingTasks) {
                val localPhotoPaths = parseStringList(task.localPhotoPathsJson)
                // Made mutable so the ids of newly uploaded photos are appended after the ids
                // already in the stored JSON.
                val photoIdsToSend = parseIntList(task.photoIdsJson).toMutableList()

                // Загружаем фото; любая ошибка прерывает синхронизацию
                for (path in localPhotoPaths) {
                    val photoFile = File(path)
                    if (photoFile.exists()) {
                        // getOrThrow turns a failed upload into an exception for the outer catch.
                        // The run then retries, and any tasks after this one are not sent in this
                        // run.
                        val uploadResult = ApiClient.uploadPhoto(
                            token = token,
                            imageFile = photoFile,
                            context = applicationContext,
                            createdAt = System.currentTimeMillis(),
                            taskId = task.taskId
                        ).getOrThrow()
                        photoIdsToSend.add(uploadResult.photo_id)
                    } else {
                        // A missing file is handled the same way as a failed upload.
                        throw Exception("Photo file does not exist")
                    }
                }

                // Форматируем время
                val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.getDefault())
                // The zone is fixed, so the same instant gives the same text whatever zone the
                // device uses.
                formatter.timeZone = java.util.TimeZone.getTimeZone("Asia/Yekaterinburg")

                val completedAtFormatted = formatter.format(Date(task.completedAt))

                if (task.requiresPhoto && photoIdsToSend.isEmpty() && localPhotoPaths.isNotEmpty()) {
                    continue
                }

                val result = ApiClient.completeTaskOffline(
                    token = token,
                    taskId = task.taskId,
                    completedAtFormatted = completedAtFormatted,
                    context = applicationContext,
                    comment = task.comment,
                    photoIds = photoIdsToSend,
                )

                if (result.isSuccess) {
                    // Success is recorded by the server task id, while failure below is recorded
                    // by the local row id.
                    taskDao.markTaskAsSynced(task.taskId)
                    successCount++
                } else {
                    val errorMessage = result.exceptionOrNull()?.message ?: "Неизвестная ошибка"
                    taskDao.updateTaskStatusWithReason(task.id, "FAILED", errorMessage)
                }
            }

            // Очищаем только SYNCED локальные задачи через OfflineTaskManager
            if (successCount > 0) {
                // A cleanup failure is swallowed so that the run still reports success.
                try {
                    val offlineManager = OfflineTaskManager(applicationContext)
                    offlineManager.cleanupSyncedTasks()
                } catch (e: Exception) {
                    // Не прерываем сессию из-за ошибки очистки
                }
            }

            Result.success()
        } catch (e: Exception) {
            // Tasks already marked earlier in this run keep their new state.
            Result.retry()
        }
    }

    /**
     * A null, blank or malformed string, or one that holds a non-integer element, gives an empty
     * list. For example, "[3,7]" gives [3, 7], while "[3,\"x\"]" gives [].
     */
    private fun parseIntList(json: String?): List<Int> {
        return if (json.isNullOrBlank()) emptyList()
        else try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getInt(it) }
        } catch (e: Exception) { emptyList() }
    }

    private fun parseStringList(json: String?): List<String> {
        return if (json.isNullOrBlank()) emptyList()
        else try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) { emptyList() }
    }
}
