package com.example.tag_app

// ответ на запрос списка рейсов ТБО
data class GetMyTboTripsResponse(
    val success: Boolean,
    val trips: List<TboTripItem>
)
