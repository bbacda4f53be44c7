package com.example.tag_app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Offline-задание, хранящееся локально до синхронизации
 */
@Entity(tableName = "offline_tasks")
data class OfflineTaskEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,

    // Данные задания
    val taskId: Int,                      // ID задания
    val completedAt: Long = System.currentTimeMillis(),
    val syncStatus: String,               // Статус синхронизации ("SYNCED" — синхронизировано)
    val failureReason: String? = null,    // Причина ошибки отправки
    val comment: String? = null,          // Комментарий к выполнению

    // Фотографии
    val photoIdsJson: String? = null,     // JSON массив ID фото
    val localPhotoPathsJson: String? = null, // JSON массив локальных путей

    // Флаг необходимости фото
    val requiresPhoto: Boolean = false,

    // Метаданные
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    /**
     * Derived from syncStatus on every read, so it cannot drift from the stored status. The match
     * is exact and case-sensitive: any other value, including "synced" in lowercase, counts as not
     * synced.
     */
    val isSynced: Boolean get() = syncStatus == "SYNCED"
}
