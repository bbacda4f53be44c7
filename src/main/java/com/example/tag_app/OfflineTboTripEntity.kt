package com.example.tag_app

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room generate the key on insert; the server fields stay null until sync.
 */
@Entity(tableName = "offline_tbo_trips")
data class OfflineTboTripEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    
    // Основные данные рейса
    val tripDate: Long, // Timestamp дата рейса
    val tripType: String,
    val photoFilePath: String, // Путь к сохраненному фото
    val photoFileName: String, // Имя файла фото
    
    // Данные рейса
    val syncStatus: String,
    val serverTripId: Int? = null, // ID на сервере после синхронизации
    val serverPhotoId: Int? = null, // ID фото на сервере после синхронизации
    val serverTripNumber: String? = null, // Номер рейса на сервере
    val failureReason: String? = null, // Причина неудачи
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val deviceCreatedAt: Long = System.currentTimeMillis(),
    val comment: String? = null, // Комментарий к рейсу
    val mainSignature: String? = null, // Подпись основного фото
    val syncedAt: Long? = null
) {
    /**
     * Only the exact string "SYNCED" counts; any other status, including a different letter case,
     * reads as not synced.
     */
    val isSynced: Boolean
        get() = syncStatus == "SYNCED"
}
