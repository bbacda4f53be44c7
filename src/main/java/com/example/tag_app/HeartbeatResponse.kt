package com.example.tag_app

// Ответ от сервера на heartbeat
data class HeartbeatResponse(
    val success: Boolean,
    val message: String
)
