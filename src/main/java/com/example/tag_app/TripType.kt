package com.example.tag_app

// Типы рейсов
enum class TripType {
    /**
     * Renaming a constant changes what name() returns and valueOf() accepts.
     */
    CONTRACTOR,  // Подрядный рейс
    CUSTOMER     // Заказной рейс
}
