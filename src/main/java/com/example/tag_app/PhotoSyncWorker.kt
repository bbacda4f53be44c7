/*
 * Background job that uploads the photos queued in the local database to the server with the
 * stored session token, and records each photo's outcome in the database. Photos are handled one
 * at a time. A failed photo is marked FAILED and the loop moves on, so the job still reports
 * success when some uploads fail.
 */
package com.example.tag_app

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.io.File

class PhotoSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val db = AppDatabase.getDatabase(applicationContext)
            val photoDao = db.photoDao()
            val sessionManager = SessionManager(applicationContext)

            // Получаем токен для авторизации
            val token = sessionManager.getToken()
            // Without a token no upload can be authorised, so the job is rescheduled and the
            // photos are not marked as failed.
            if (token == null) {
                return Result.retry()
            }

            // Получаем все ожидающие фотофайлы
            val pendingPhotos = photoDao.getPendingPhotos()

            if (pendingPhotos.isEmpty()) {
                return Result.success()
            }


            // Синхронизируем каждое фото
            for (photo in pendingPhotos) {
                val file = File(photo.filePath)

                // A missing file can never upload, so it is marked FAILED with its path as the
                // reason instead of being retried.
                if (!file.exists()) {
                    photoDao.updatePhotoStatusWithReason(
                        photo.id,
                        "FAILED",
                        "Файл не найден: ${photo.filePath}"
                    )
                    continue
                }

                // Отправляем на сервер
                val uploadResult = ApiClient.uploadPhoto(
                    token = token,
                    imageFile = file,
                    context = applicationContext,
                    createdAt = photo.createdAt,
                    taskId = photo.taskId
                )

                // The server's photo_id is saved with the synced mark. On failure, the error
                // message, or a fallback text when it is null, becomes the reason.
                uploadResult.onSuccess { response ->
                    // Отмечаем как синхронизированное
                    photoDao.markPhotoAsSynced(photo.id, response.photo_id)
                }.onFailure { error ->
                    photoDao.updatePhotoStatusWithReason(
                        photo.id,
                        "FAILED",
                        error.message ?: "Неизвестная ошибка"
                    )
                }
            }

            Result.success()

        } catch (e: Exception) {
            Result.retry()
        }
    }
}
