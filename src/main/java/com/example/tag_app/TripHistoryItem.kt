package com.example.tag_app

/**
 * createdAt defaults to construction time in epoch milliseconds; syncStatus defaults to "SYNCED"
 * unless given.
 */
data class TripHistoryItem(
    val id: Int,
    val tripDate: Long, // timestamp
    val tripType: String,
    val launchDate: Long? = null,
    val serverTripId: Int? = null,
    val serverTripNumber: String? = null,
    val syncStatus: String = "SYNCED",
    val failureReason: String? = null, // Причина ошибки синхронизации
    val isFromServer: Boolean = false, // Загружен ли с сервера
    val createdAt: Long = System.currentTimeMillis(),
    val comment: String? = null // Комментарий из карточки рейса
)
