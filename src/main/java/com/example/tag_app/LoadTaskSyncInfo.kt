/*
 * Copies a task's sync status and failure reason from the offline manager into UI state; if a
 * lookup throws, state not yet set keeps its earlier value.
 */
package com.example.tag_app

import androidx.compose.runtime.MutableState

suspend fun loadTaskSyncInfo(
    syncStatus: MutableState<String?>,
    manager: OfflineTaskManager,
    task: TaskItem,
    failureReason: MutableState<String?>
) {
    try {
        val status = manager.getTaskStatus(task.id)
        syncStatus.value = status
        failureReason.value = manager.getTaskFailureReason(task.id)
    } catch (e: Exception) {
        //заглушка
    }
}
