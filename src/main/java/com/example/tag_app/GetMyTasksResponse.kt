package com.example.tag_app

// Ответ со списком задач
data class GetMyTasksResponse(
    val tasks: List<TaskItem>,
    val worker_id: Int
)
