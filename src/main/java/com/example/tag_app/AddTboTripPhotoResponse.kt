/*
 * Immutable data carrier pairing a success flag with an integer photo id and a message.
 */
package com.example.tag_app

data class AddTboTripPhotoResponse(
    val success: Boolean,
    val photoId: Int,
    val message: String
)
