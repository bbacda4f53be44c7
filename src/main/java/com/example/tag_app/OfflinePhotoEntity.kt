package com.example.tag_app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Сущность для хранения фотографий offline-режима.
 * Хранит информацию о загруженных пользователем фотографиях,
 * которые будут синхронизированы с сервером.
 */
@Entity(tableName = "offline_photos")
data class OfflinePhotoEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,                         // Локальный ID
    val taskId: Int? = null,                 // ID задачи (может быть null)
    val filePath: String,                    // Путь к файлу на устройстве
    val fileName: String,                    // Имя файла
    val syncStatus: String,                  // Статус синхронизации (например, PENDING, SYNCED)
    val serverPhotoId: Int? = null,          // ID фото на сервере после загрузки
    val failureReason: String? = null,       // Причина ошибки загрузки
    val createdAt: Long = System.currentTimeMillis(),  // Время создания
    val updatedAt: Long = System.currentTimeMillis(),  // Время последнего обновления
    val syncedAt: Long? = null               // Время успешной загрузки на сервер
) {
    /**
     * Only the exact string "SYNCED" counts as synced; any other value, including a different
     * letter case, reads as false.
     */
    val isSynced: Boolean
        get() = syncStatus == "SYNCED"
}
