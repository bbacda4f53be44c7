/*
 * Room access to the offline_tasks table, used to queue, track and clear task records for syncing.
 * The queries use the syncStatus values PENDING, FAILED and SYNCED, and the status updates also
 * stamp updatedAt. Rows are addressed in two ways: id is the local row key used by delete and the
 * status changes, and taskId is the server task matched by the lookup and by markTaskAsSynced.
 */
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
     * Room re-emits this Flow whenever the table changes, newest first. The suspend queries below
     * return a single snapshot, oldest first.
     */
    @Query("SELECT * FROM offline_tasks ORDER BY createdAt DESC")
    fun getAllTasks(): Flow<List<OfflineTaskEntity>>

    @Query("SELECT * FROM offline_tasks WHERE taskId = :taskId")
    suspend fun getTaskByTaskId(taskId: Int): OfflineTaskEntity?

    // Методы для offline функциональности
    @Query("SELECT * FROM offline_tasks WHERE syncStatus = 'PENDING' ORDER BY createdAt ASC")
    suspend fun getPendingTasks(): List<OfflineTaskEntity>

    @Query("SELECT * FROM offline_tasks WHERE syncStatus = 'FAILED' ORDER BY createdAt ASC")
    suspend fun getFailedTasks(): List<OfflineTaskEntity>

    @Query("SELECT * FROM offline_tasks ORDER BY createdAt ASC")
    suspend fun getAllOfflineTasks(): List<OfflineTaskEntity>

    /**
     * With REPLACE, a row with a conflicting key is deleted before this one is inserted, and the
     * returned value is the new rowId.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertTask(task: OfflineTaskEntity): Long

    @Update
    suspend fun updateTask(task: OfflineTaskEntity)

    @Query("DELETE FROM offline_tasks WHERE id = :id")
    suspend fun deleteTask(id: Int)

    @Query("UPDATE offline_tasks SET syncStatus = :status, updatedAt = :timestamp WHERE id = :id")
    suspend fun updateTaskStatus(id: Int, status: String, timestamp: Long = System.currentTimeMillis())

    @Query("UPDATE offline_tasks SET syncStatus = :status, updatedAt = :timestamp, failureReason = :reason WHERE id = :id")
    suspend fun updateTaskStatusWithReason(id: Int, status: String, reason: String, timestamp: Long = System.currentTimeMillis())

    /**
     * Marks the record of this server task (taskId, not the row id) as SYNCED and stamps updatedAt.
     */
    @Query("UPDATE offline_tasks SET syncStatus = 'SYNCED', updatedAt = :timestamp WHERE taskId = :taskId")
    suspend fun markTaskAsSynced(taskId: Int, timestamp: Long = System.currentTimeMillis())

    @Query("SELECT COUNT(*) FROM offline_tasks WHERE syncStatus = 'PENDING'")
    suspend fun getPendingTasksCount(): Int
}
