/*
 * Runs the manager's cleanup of synced tasks and catches any Exception it throws.
 */
package com.example.tag_app

class CleanupSyncedTasks(private val manager: OfflineTaskManager) {
    suspend fun cleanup() {
        try {
            manager.cleanupSyncedTasks()
        } catch (e: Exception) {
            // игнор
        }
    }
}
