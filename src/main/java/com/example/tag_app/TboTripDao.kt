package com.example.tag_app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

/**
 * Sync status is stored as plain text; queries match 'PENDING', 'FAILED', 'SYNCING' and 'SYNCED'
 * literally, so new values must use exactly these spellings.
 */
@Dao
interface TboTripDao {
    // Основные операции
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTboTrip(trip: OfflineTboTripEntity): Long

    /**
     * Matches the row by primary key; if no row has that key, nothing changes.
     */
    @Update
    suspend fun updateTboTrip(trip: OfflineTboTripEntity)

    /**
     * Deletes only the trip row; deleteAdditionalPhotosForTrip removes that trip's photos from
     * their own table.
     */
    @Query("DELETE FROM offline_tbo_trips WHERE id = :id")
    suspend fun deleteTrip(id: Int)

    /**
     * Room re-emits the whole list, oldest trip first, after any write to this table.
     */
    @Query("SELECT * FROM offline_tbo_trips ORDER BY createdAt ASC")
    fun getAllTrips(): Flow<List<OfflineTboTripEntity>>

    /**
     * Returns null when no trip has this id.
     */
    @Query("SELECT * FROM offline_tbo_trips WHERE id = :id")
    suspend fun getTripById(id: Int): OfflineTboTripEntity?

    @Query("SELECT * FROM offline_tbo_trips WHERE syncStatus IN ('PENDING', 'FAILED') ORDER BY createdAt ASC")
    suspend fun getPendingTrips(): List<OfflineTboTripEntity>

    /**
     * Most recently updated failure first; every status update here refreshes updatedAt, so
     * this order can change between calls.
     */
    @Query("SELECT * FROM offline_tbo_trips WHERE syncStatus = 'FAILED' ORDER BY updatedAt DESC")
    suspend fun getFailedTrips(): List<OfflineTboTripEntity>

    // Обновление статуса рейса
    @Query("UPDATE offline_tbo_trips SET syncStatus = :status, updatedAt = :timestamp WHERE id = :id")
    suspend fun updateTripStatus(id: Int, status: String, timestamp: Long = System.currentTimeMillis())

    // Обновление статуса рейса с причиной
    @Query("UPDATE offline_tbo_trips SET syncStatus = :status, failureReason = :reason, updatedAt = :timestamp WHERE id = :id")
    suspend fun updateTripStatusWithReason(id: Int, status: String, reason: String, timestamp: Long = System.currentTimeMillis())

    // Обновление серверной информации рейса
    @Query("UPDATE offline_tbo_trips SET serverTripId = :serverTripId, serverPhotoId = :serverPhotoId, serverTripNumber = :serverTripNumber, syncStatus = :status, failureReason = :reason, updatedAt = :timestamp WHERE id = :id")
    suspend fun updateServerTripInfoAndStatus(id: Int, serverTripId: Int, serverPhotoId: Int, serverTripNumber: String, status: String, reason: String? = null, timestamp: Long = System.currentTimeMillis())
    
    // Обновление номера рейса и серверной информации
    @Query("UPDATE offline_tbo_trips SET serverTripId = :serverTripId, serverTripNumber = :serverTripNumber, syncStatus = 'SYNCED', failureReason = NULL, syncedAt = :syncedAtTime, updatedAt = :timestamp WHERE id = :id")
    suspend fun markTripAsSyncedWithServerInfo(id: Int, serverTripId: Int?, serverTripNumber: String?, syncedAtTime: Long = System.currentTimeMillis(), timestamp: Long = System.currentTimeMillis())

    // Специальное обновление для отметки рейса как синхронизированного
    @Query("UPDATE offline_tbo_trips SET serverTripId = :serverTripId, serverPhotoId = :serverPhotoId, serverTripNumber = :serverTripNumber, syncStatus = 'SYNCED', failureReason = NULL, syncedAt = :syncedAtTime, updatedAt = :timestamp WHERE id = :id")
    suspend fun markTripAsSynced(id: Int, serverTripId: Int, serverPhotoId: Int, serverTripNumber: String, syncedAtTime: Long = System.currentTimeMillis(), timestamp: Long = System.currentTimeMillis())

    // Сброс всех рейсов с статусом 'FAILED' в 'PENDING'
    @Query("UPDATE offline_tbo_trips SET syncStatus = 'PENDING', updatedAt = :timestamp WHERE syncStatus = 'FAILED'")
    suspend fun resetFailedTripsToPending(timestamp: Long = System.currentTimeMillis())

    // Сброс всех рейсов (кроме синхронизированных, отклоненных сервером и уже сброшенных в pending) в 'PENDING'
    @Query("UPDATE offline_tbo_trips SET syncStatus = 'PENDING', failureReason = null, updatedAt = :timestamp WHERE syncStatus IN ('FAILED', 'SYNCING')")
    suspend fun resetAllNonSyncedToPending(timestamp: Long = System.currentTimeMillis())

    /**
     * Same order as getAllTrips, but a single snapshot for callers that cannot collect a Flow.
     */
    @Query("SELECT * FROM offline_tbo_trips ORDER BY createdAt ASC")
    suspend fun getAllTripsSync(): List<OfflineTboTripEntity>

    /**
     * Counts 'PENDING' rows only; 'FAILED' rows are left out, although getPendingTrips returns
     * both.
     */
    @Query("SELECT COUNT(*) FROM offline_tbo_trips WHERE syncStatus = 'PENDING'")
    suspend fun getPendingTripsCount(): Int

    // Дополнительные фото
    @Insert
    suspend fun insertAdditionalPhoto(photo: OfflineTboAdditionalPhotoEntity): Long

    /**
     * Oldest photo first; returns an empty list when the trip has no photos.
     */
    @Query("SELECT * FROM offline_tbo_additional_photos WHERE tripId = :tripId ORDER BY createdAt ASC")
    suspend fun getAdditionalPhotosForTrip(tripId: Int): List<OfflineTboAdditionalPhotoEntity>

    // Удаление дополнительных фото для рейса
    @Query("DELETE FROM offline_tbo_additional_photos WHERE tripId = :tripId")
    suspend fun deleteAdditionalPhotosForTrip(tripId: Int)
    
    // Удаление конкретного дополнительного фото
    @Query("DELETE FROM offline_tbo_additional_photos WHERE id = :id")
    suspend fun deleteAdditionalPhotoById(id: Int)
}
