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

    // Системное свойство tag_app.base_url, если задано, указывает на другой сервер (стенд на этой машине)
    val BASE_URL: String = System.getProperty("tag_app.base_url") ?: when (currentEnvironment) {
        Environment.LOCAL -> "http://10.0.2.2:8000"  // Для эмулятора
        Environment.PRODUCTION -> "https://backend.example"
    }
}
