package com.example.tag_app

// Ответ на загрузку фото
data class UploadPhotoResponse(
    val success: Boolean,
    val photo_id: Int,
    val message: String
)
