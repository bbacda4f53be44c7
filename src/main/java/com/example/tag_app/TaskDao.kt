package com.example.tag_app

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TaskDao {
    /**
     * This Flow re-emits whenever the tasks table changes and lists newest first. The one-shot
     * lists below return oldest first.
     */
    @Query("SELECT * FROM tasks ORDER BY createdAt DESC")
    fun getAllTasks(): Flow<List<OfflineTaskEntity>>

    @Query("SELECT * FROM tasks WHERE id = :taskId")
    suspend fun getTaskByTaskId(taskId: Int): OfflineTaskEntity?

    // Методы для offline функциональности
    @Query("SELECT * FROM tasks WHERE status = 'pending' ORDER BY createdAt ASC")
    suspend fun getPendingTasks(): List<OfflineTaskEntity>

    @Query("SELECT * FROM tasks WHERE status = 'failed' ORDER BY createdAt ASC")
    suspend fun getFailedTasks(): List<OfflineTaskEntity>

    @Query("SELECT * FROM tasks ORDER BY createdAt ASC")
    suspend fun getAllOfflineTasks(): List<OfflineTaskEntity>

    /**
     * REPLACE deletes any row with the same primary key, then inserts. Returns the new row ID.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: OfflineTaskEntity): Long

    @Update
    suspend fun updateTask(task: OfflineTaskEntity)

    /**
     * Deleting an id that does not exist changes nothing.
     */
    @Query("DELETE FROM tasks WHERE id = :id")
    suspend fun deleteTask(id: Int)

    /**
     * The timestamp defaults to the time of the call.
     */
    @Query("UPDATE tasks SET status = :status, lastSyncAttempt = :timestamp WHERE id = :id")
    suspend fun updateTaskStatus(id: Int, status: String, timestamp: Long = System.currentTimeMillis())

    @Query("UPDATE tasks SET status = :status, lastSyncAttempt = :timestamp, syncReason = :reason WHERE id = :id")
    suspend fun updateTaskStatusWithReason(id: Int, status: String, reason: String, timestamp: Long = System.currentTimeMillis())

    /**
     * Leaves status unchanged and writes only lastSyncAttempt.
     */
    @Query("UPDATE tasks SET lastSyncAttempt = :timestamp WHERE id = :taskId")
    suspend fun markTaskAsSynced(taskId: Int, timestamp: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM tasks WHERE status = 'pending'")
    suspend fun getPendingTasksCount(): Int
}
