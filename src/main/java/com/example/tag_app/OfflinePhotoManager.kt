package com.example.tag_app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import java.io.File
import kotlinx.coroutines.flow.Flow

/**
 * Менеджер для управления фотографиями в offline-режиме.
 * Отвечает за сохранение фото локально и их синхронизацию с сервером.
 */
class OfflinePhotoManager(private val context: Context) {
    
    private val database = AppDatabase.getDatabase(context)
    val photoDao = database.photoDao()
    
    /**
     * Сохранение фотографии для offline загрузки.
     * Сохраняет в Room и ставит задачу на фоновую загрузку.
     */
    suspend fun savePhotoOffline(
        filePath: String,
        fileName: String,
        taskId: Int? = null
    ): Result<OfflinePhotoEntity> { return try {
        // A missing file fails early, before any row is written or any sync job is enqueued.
        val photoFile = File(filePath)
        if (!photoFile.exists()) {
            return Result.failure(Exception("Файл не найден: $filePath"))
        }
        
        val offlinePhoto = OfflinePhotoEntity(
            taskId = taskId,
            filePath = filePath,
            fileName = fileName,
            syncStatus = "PENDING"
        )
        
        // The entity goes in with id 0 so Room generates the key, and the returned row id is a
        // Long narrowed to Int.
        val localPhotoId = photoDao.insertPhoto(offlinePhoto).toInt()
        
        // Планируем фоновую загрузку
        schedulePhotoSync()
        
        // The inserted object still holds id 0, so the generated id is copied in before returning
        // it.
        Result.success(offlinePhoto.copy(id = localPhotoId))
    } catch (e: Exception) {
        // Any exception from the insert or from scheduling is returned as a failure rather than
        // thrown.
        Result.failure(e)
    } }
    
    /**
     * Получение всех фотографий.
     */
    fun getAllPhotos(): Flow<List<OfflinePhotoEntity>> = photoDao.getAllPhotos()
    
    /**
     * Получение фотографий по ID задачи.
     */
    suspend fun getPhotosByTaskId(taskId: Int): List<OfflinePhotoEntity> =
        photoDao.getPhotosByTaskId(taskId)
    
    /**
     * Получение фото по ID.
     */
    suspend fun getPhotoById(id: Int): OfflinePhotoEntity? =
        photoDao.getPhotoById(id)
    
    /**
     * Удаление фото с устройства и из БД.
     */
    suspend fun deletePhoto(id: Int) {
        // Failures in either step are swallowed and the result of delete is unchecked, so the
        // caller cannot tell what was removed.
        try {
            // Сначала получаем запись из БД
            val photo = photoDao.getPhotoById(id)
            if (photo != null) {
                // Удаляем файл с диска
                val file = File(photo.filePath)
                if (file.exists()) {
                    file.delete()
                }
            }
            
            // Потом удаляем из БД
            photoDao.deletePhoto(id)
        } catch (e: Exception) {
            // Ошибка игнорируется
        }
    }
    
    /**
     * Получение фотографий, ожидающих синхронизации.
     */
    suspend fun getPendingPhotos(): List<OfflinePhotoEntity> =
        photoDao.getPendingPhotos()
    
    /**
     * Планирование немедленной и отложенной фоновой загрузки фотографий.
     */
    private fun schedulePhotoSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        // Одноразовая синхронизация прямо сейчас
        val immediateSyncWork = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(constraints)
            .build()
        
        // KEEP leaves an already enqueued or running immediate job in place, so repeated saves do
        // not start extra runs.
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
            "photo_sync_immediate",
            ExistingWorkPolicy.KEEP,
            immediateSyncWork
        )
        
        // Отложенная одноразовая синхронизация через 15 минут
        val periodicSyncWork = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(constraints)
            .setInitialDelay(15, java.util.concurrent.TimeUnit.MINUTES)
            .build()
        
        // With KEEP, the 15-minute delay counts from the first save whose delayed job is still
        // pending, and later saves do not push it back.
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
            "photo_sync_periodic",
            ExistingWorkPolicy.KEEP,
            periodicSyncWork
        )
    }
    
    /**
     * Отмена планирования, если синхронизация больше не нужна.
     */
    suspend fun cancelPhotoSyncIfNeeded() {
        val pendingPhotos = photoDao.getPendingPhotos()
        // Both jobs are cancelled only when nothing is pending; otherwise scheduled work is left
        // untouched.
        if (pendingPhotos.isEmpty()) {
            androidx.work.WorkManager.getInstance(context).cancelUniqueWork("photo_sync_immediate")
            androidx.work.WorkManager.getInstance(context).cancelUniqueWork("photo_sync_periodic")
        }
    }
    
    /**
     * Получение статуса конкретной фотографии.
     */
    suspend fun getPhotoStatus(id: Int): String? {
        val photo = photoDao.getPhotoById(id)
        return photo?.syncStatus
    }
    
    /**
     * Получение причины неудачи загрузки.
     */
    suspend fun getPhotoFailureReason(id: Int): String? {
        val photo = photoDao.getPhotoById(id)
        return photo?.failureReason
    }
    
    /**
     * Получение ID фото на сервере после успешной синхронизации.
     */
    suspend fun getServerPhotoId(id: Int): Int? {
        val photo = photoDao.getPhotoById(id)
        return photo?.serverPhotoId
    }
    
    /**
     * Мгновенная синхронизация фото (без ожидания 15-минутной задержки).
     */
    fun scheduleImmediateSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
        
        val immediateSyncWork = OneTimeWorkRequestBuilder<PhotoSyncWorker>()
            .setConstraints(constraints)
            .build()
        
        // REPLACE cancels any existing immediate job, even a running one, and enqueues this one
        // under the same name.
        androidx.work.WorkManager.getInstance(context).enqueueUniqueWork(
            "photo_sync_immediate",
            ExistingWorkPolicy.REPLACE,
            immediateSyncWork
        )
    }
    
    /**
     * Отмена отложенной синхронизации.
     */
    fun cancelPeriodicSync() {
        androidx.work.WorkManager.getInstance(context).cancelUniqueWork("photo_sync_periodic")
    }
    
    /**
     * Получение количества фото, ожидающих загрузки.
     */
    suspend fun getPendingPhotosCount(): Int =
        photoDao.getPendingPhotosCount()
    
    /**
     * Получение количества фото по задаче.
     */
    suspend fun getPhotosCountByTaskId(taskId: Int): Int =
        photoDao.getPhotosCountByTaskId(taskId)
}
