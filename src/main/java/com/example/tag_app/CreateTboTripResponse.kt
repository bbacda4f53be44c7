package com.example.tag_app

/**
 * Holds the result of creating a trip; isOffline defaults to false.
 */
data class CreateTboTripResponse(
    val success: Boolean,
    val tripId: Int,
    val photoId: Int,
    val tripNumber: String,
    val message: String,
    val isOffline: Boolean = false
)
