package com.example.tag_app

/**
 * Fields with null defaults may be omitted when constructing; the others are required.
 */
data class TboTripItem(
    val id: Int,
    val user_id: Int,
    val trip_number: String,
    val trip_date: String,
    val trip_type: String,
    val photo_id: Int? = null,  // Опциональный, может быть null
    val created_at: String,
    val sync_at: String? = null,  // Опциональный, может быть null
    val photo: String? = null,
    val comment: String? = null,
    val additional_photos: List<TboAdditionalPhoto>? = null
)
