/*
 * Keeps task completions in a local database while offline and has WorkManager run TaskSyncWorker
 * to send them once a network is connected. saveTaskCompletionOffline writes a PENDING record,
 * storing its photo lists as JSON arrays, then enqueues two unique jobs: one immediate and one
 * delayed. Records are looked up by the server task id, but rows are deleted by their local row
 * id. The same two job names are used for scheduling and for cancelling, so the cancel methods
 * stop exactly the jobs that saving started.
 */
package com.example.tag_app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import org.json.JSONArray
import java.util.concurrent.TimeUnit

/**
 * context is internal so the top-level syncOfflineTasks can check network state with it.
 */
class OfflineTaskManager(internal val context: Context) {
    private val database = AppDatabase.getDatabase(context)
    val taskDao = database.taskDao()

    suspend fun saveTaskCompletionOffline(
        taskId: Int,
        comment: String? = null,
        photoIds: List<Int>? = null,
        localPhotoPaths: List<String>? = null,
        requiresPhoto: Boolean = false
    ): Result<OfflineTaskEntity> {
        return try {
            // A task that is already stored offline is returned unchanged
            val existingTask = taskDao.getTaskByTaskId(taskId)
            if (existingTask != null) {
                return Result.success(existingTask)
            }

            // Null lists stay null rather than becoming an empty array; for example, photoIds [4,
            // 7] is stored as the text [4,7].
            val photoIdsJson = photoIds?.let { JSONArray(it).toString() }
            val localPhotoPathsJson = localPhotoPaths?.let { JSONArray(it).toString() }

            val offlineTask = OfflineTaskEntity(
                taskId = taskId,
                syncStatus = "PENDING",
                comment = comment,
                photoIdsJson = photoIdsJson,
                localPhotoPathsJson = localPhotoPathsJson,
                requiresPhoto = requiresPhoto
            )

            // insertTask returns the new row id as a Long, and the returned copy carries it as an
            // Int so callers can later delete the row by its local id.
            val taskLocalId = taskDao.insertTask(offlineTask)
            // Any exception from the insert or the scheduling ends up in Result.failure instead of
            // propagating to the caller.
            scheduleTaskSync()
            Result.success(offlineTask.copy(id = taskLocalId.toInt()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getAllTasks(): Flow<List<OfflineTaskEntity>> {
        return taskDao.getAllTasks()
    }

    /**
     * The lookup goes through getTaskByTaskId, the same query the status and failure-reason
     * methods use.
     */
    suspend fun getTaskById(id: Int): OfflineTaskEntity? {
        return taskDao.getTaskByTaskId(id)
    }

    suspend fun deleteTask(id: Int) {
        taskDao.deleteTask(id)
    }

    // Сохраняет готовую запись о выполнении задачи
    suspend fun saveOfflineTask(task: OfflineTaskEntity): Long = taskDao.insertTask(task)

    // Удаляет запись серверной задачи taskId после того, как сервер её принял
    suspend fun deleteOfflineTask(taskId: Int) {
        // Turns the server id into the local row id that deleteTask needs; if no record exists,
        // nothing happens.
        taskDao.getTaskByTaskId(taskId)?.let { taskDao.deleteTask(it.id) }
    }

    suspend fun getPendingTasks(): List<OfflineTaskEntity> {
        return taskDao.getPendingTasks()
    }

    private fun scheduleTaskSync() {
        
        val connectivityConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        
        val immediateSyncRequest = OneTimeWorkRequestBuilder<TaskSyncWorker>()
            .setConstraints(connectivityConstraint)
            .build()

        // KEEP leaves a queued or running immediate job in place, so several saves in a row
        // produce one job, not one per task.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "task_sync_immediate",
            ExistingWorkPolicy.KEEP, 
            immediateSyncRequest
        )

        // Second sync run, delayed by 15 minutes
        val periodicSyncRequest = OneTimeWorkRequestBuilder<TaskSyncWorker>()
            .setConstraints(connectivityConstraint)
            .setInitialDelay(15, TimeUnit.MINUTES)
            .build()

        // Also KEEP, so while the delayed job is still waiting, its 15 minutes count from the save
        // that first queued it.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "task_sync_periodic",
            ExistingWorkPolicy.KEEP, 
            periodicSyncRequest
        )
    }

    
    /**
     * Both jobs are cancelled only when no pending rows remain; otherwise they are left alone.
     */
    suspend fun cancelTaskSyncIfNeeded() {
        val pendingTasks = taskDao.getPendingTasks()
        if (pendingTasks.isEmpty()) {
            WorkManager.getInstance(context).cancelUniqueWork("task_sync_immediate")
            WorkManager.getInstance(context).cancelUniqueWork("task_sync_periodic")
        }
    }

    suspend fun getTaskStatus(taskId: Int): String? {
        val task = taskDao.getTaskByTaskId(taskId)
        return task?.syncStatus
    }

    suspend fun getTaskFailureReason(taskId: Int): String? {
        val task = taskDao.getTaskByTaskId(taskId)
        return task?.failureReason
    }

    fun scheduleImmediateSync() {
        val connectivityConstraint = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val immediateSyncRequest = OneTimeWorkRequestBuilder<TaskSyncWorker>()
            .setConstraints(connectivityConstraint)
            .build()

        // Unlike scheduleTaskSync, REPLACE drops any queued immediate job and enqueues a fresh
        // one, so an explicit request always starts a new run once connected.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "task_sync_immediate",
            ExistingWorkPolicy.REPLACE,
            immediateSyncRequest
        )
    }

    fun cancelPeriodicSync() {
        WorkManager.getInstance(context).cancelUniqueWork("task_sync_periodic")
    }

    suspend fun getPendingTasksCount(): Int {
        return taskDao.getPendingTasksCount()
    }

    /**
     * Any status other than SYNCED is included, not only PENDING.
     */
    suspend fun getAllOfflineCompletedTasks(): List<OfflineTaskEntity> {
        return taskDao.getAllOfflineTasks()
            .filter { it.syncStatus != "SYNCED" } 
    }

    suspend fun cleanupSyncedTasks() {
        try {

            // Deletes rows one at a time, so if one delete throws, the rest stay until the next
            // call.
            val syncedTasks = taskDao.getAllOfflineTasks()
                .filter { it.syncStatus == "SYNCED" }


            syncedTasks.forEach { task ->
                taskDao.deleteTask(task.id)
            }

        } catch (e: Exception) {
            // Cleanup failures are ignored
        }
    }
}

// Запускает отправку ожидающих выполнений, когда есть сеть
suspend fun syncOfflineTasks(manager: OfflineTaskManager) {
    // Because of the short-circuit, the count query runs only when the network is available, and
    // no work is enqueued when nothing is pending.
    if (NetworkUtils.isNetworkAvailable(manager.context) && manager.getPendingTasksCount() > 0) {
        manager.scheduleImmediateSync()
    }
}
