/*
 * Room queries over the offline_photos table, whose rows carry a syncStatus string such as
 * PENDING, FAILED or SYNCED. Callers can fetch PENDING or FAILED rows oldest first, then record
 * each outcome through the status updates or markPhotoAsSynced, while getAllPhotos offers a Flow
 * that re-emits as rows change.
 */
package com.example.tag_app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PhotoDao {
    /**
     * Newest first, unlike the other list queries, which sort by createdAt ascending.
     */
    @Query("SELECT * FROM offline_photos ORDER BY createdAt DESC")
    fun getAllPhotos(): Flow<List<OfflinePhotoEntity>>
    
    @Query("SELECT * FROM offline_photos WHERE taskId = :taskId ORDER BY createdAt ASC")
    suspend fun getPhotosByTaskId(taskId: Int): List<OfflinePhotoEntity>
    
    @Query("SELECT * FROM offline_photos WHERE syncStatus = 'PENDING' ORDER BY createdAt ASC")
    suspend fun getPendingPhotos(): List<OfflinePhotoEntity>
    
    @Query("SELECT * FROM offline_photos WHERE syncStatus = 'FAILED' ORDER BY createdAt ASC")
    suspend fun getFailedPhotos(): List<OfflinePhotoEntity>
    
    @Query("SELECT * FROM offline_photos WHERE id = :id")
    suspend fun getPhotoById(id: Int): OfflinePhotoEntity?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertPhoto(photo: OfflinePhotoEntity): Long
    
    /**
     * Room matches the row by primary key; if no row has that id, nothing changes.
     */
    @Update
    suspend fun updatePhoto(photo: OfflinePhotoEntity)
    
    @Query("DELETE FROM offline_photos WHERE id = :id")
    suspend fun deletePhoto(id: Int)
    
    @Query("UPDATE offline_photos SET syncStatus = :status, updatedAt = :timestamp WHERE id = :id")
    suspend fun updatePhotoStatus(id: Int, status: String, timestamp: Long = System.currentTimeMillis())
    
    /**
     * A null reason overwrites any earlier failureReason with null.
     */
    @Query("UPDATE offline_photos SET syncStatus = :status, failureReason = :reason, updatedAt = :timestamp WHERE id = :id")
    suspend fun updatePhotoStatusWithReason(id: Int, status: String, reason: String?, timestamp: Long = System.currentTimeMillis())
    
    /**
     * One timestamp fills both syncedAt and updatedAt, so the two columns are equal after this
     * call.
     */
    @Query("UPDATE offline_photos SET syncStatus = 'SYNCED', serverPhotoId = :serverPhotoId, syncedAt = :timestamp, updatedAt = :timestamp WHERE id = :id")
    suspend fun markPhotoAsSynced(id: Int, serverPhotoId: Int, timestamp: Long = System.currentTimeMillis())
    
    @Query("SELECT COUNT(*) FROM offline_photos WHERE taskId = :taskId")
    suspend fun getPhotosCountByTaskId(taskId: Int): Int
    
    @Query("SELECT COUNT(*) FROM offline_photos WHERE syncStatus = 'PENDING'")
    suspend fun getPendingPhotosCount(): Int
}
