/*
 * Holds one trip record (owner, number, date and type) with an optional photo, sync time, comment
 * and extra photos.
 */
package com.example.tag_app

/**
 * Nullable fields default to null, so callers may leave them out.
 */
data class TboTripItem(
    val id: Int,
    val userId: Int,
    val tripNumber: String,
    val tripDate: String,
    val tripType: String,
    val photoId: Int? = null,  // Опциональный, может быть null
    val createdAt: String,
    val syncAt: String? = null,  // Опциональный, может быть null
    val photo: String? = null,
    val comment: String? = null,
    val additionalPhotos: List<TboAdditionalPhoto>? = null
)
