/*
 * Holds a task-completion result: a success flag and the server's message.
 */
package com.example.tag_app

data class CompleteTaskResponse(
    val success: Boolean,
    val message: String
)
