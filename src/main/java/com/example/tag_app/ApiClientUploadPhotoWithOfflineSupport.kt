/*
 * Tries an online upload first. If the device is offline or that upload fails, it stores the photo
 * through OfflinePhotoManager so it can be sent later. A local save is reported as success, with
 * the offline record's id in photo_id, so isSuccess alone does not show whether the server got the
 * photo. Only a failed local save returns a failure.
 */
package com.example.tag_app

import android.content.Context
import java.io.File

internal suspend fun uploadPhotoWithOfflineSupportRequest(
    context: Context,
    token: String,
    imageFile: File,
    taskId: Int?
): Result<UploadPhotoResponse> {
    return try {
        val isOnline = NetworkUtils.isNetworkAvailable(context)
        val offlinePhotoManager = OfflinePhotoManager(context)
        if (isOnline) {
            // createdAt is passed as null, so this upload never sends a created_at field.
            val onlineResult = ApiClient.uploadPhoto(
                context = context,
                taskId = taskId,
                imageFile = imageFile,
                createdAt = null,
                token = token
            )
            // A failed online result is dropped without returning its error, and the photo falls
            // through to the offline save below.
            if (onlineResult.isSuccess) {
                return onlineResult
            }
        }
        // Offline or failed upload: keep the photo locally for a later upload
        val offlineSaveResult = offlinePhotoManager.savePhotoOffline(
            filePath = imageFile.absolutePath,
            fileName = imageFile.name,
            taskId = taskId
        )
        if (offlineSaveResult.isSuccess) {
            val offlinePhoto = offlineSaveResult.getOrThrow()
            Result.success(
                UploadPhotoResponse(
                    success = true,
                    photo_id = offlinePhoto.id,
                    message = "Фото сохранено для загрузки при следующем подключении к интернету"
                )
            )
        } else {
            // The save error's message is wrapped in a new exception. A failure without an
            // exception gets a generic message.
            val error = offlineSaveResult.exceptionOrNull()
            if (error != null) {
                Result.failure(Exception("Ошибка сохранения фото: ${error.message}"))
            } else {
                Result.failure(Exception("Неизвестная ошибка"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
