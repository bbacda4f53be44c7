/*
 * The snake_case properties hold the server's fields, and id and name are getters that return them
 * unchanged.
 */
package com.example.tag_app

// Ответ сервера на вход по токену; экраны читают его как id и name
data class WorkerLoginResponse(
    val worker_id: String,
    val worker_name: String
) {
    val id: String get() = worker_id
    val name: String get() = worker_name
}
