/*
 * Holds one task record with its deposit, completion, photo and comment fields, and derives
 * display title and description strings from them.
 */
package com.example.tag_app

data class TaskItem(
    val id: Int,
    val user_id: Int,
    val deposit_id: Int,
    val deposit_name: String? = null,
    val task: String,
    val done: Boolean = false,
    val requires_photo: Boolean = false,
    val photo_id: Int? = null,
    val photoIds: List<Int>? = null,
    val read_at: String? = null,
    val comment: String? = null
) {
    // Заголовок карточки — текст задачи, описание — месторождение (имя, иначе ID)
    val title: String get() = task
    /**
     * With deposit_name null and deposit_id 7 this yields "Месторождение: ID: 7".
     */
    val description: String get() = "Месторождение: ${deposit_name ?: "ID: $deposit_id"}"
}
