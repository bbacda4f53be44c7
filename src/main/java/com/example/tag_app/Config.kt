package com.example.tag_app

object Config {
    // ========== ПЕРЕКЛЮЧЕНИЕ ОКРУЖЕНИЙ ==========

    // Выбери окружение:
    private val currentEnvironment = Environment.PRODUCTION

    enum class Environment {
        LOCAL,       // Локальный сервер (10.0.2.2:8000)
        PRODUCTION   // Боевой сервер
    }

    // ========== НАСТРОЙКИ ДЛЯ КАЖДОГО ОКРУЖЕНИЯ ==========

    val BASE_URL: String = when (currentEnvironment) {
        Environment.LOCAL -> "http://10.0.2.2:8000"  // Для эмулятора
        Environment.PRODUCTION -> "https://backend.example"
    }
}
