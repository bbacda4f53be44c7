/*
 * Sends a task completion as a JSON POST, but first checks for a network and fails at once without
 * a request if there is none. A 2xx reply with readable success and message records a successful
 * API call through SessionManager. Every other outcome, including thrown exceptions, is returned
 * as Result.failure.
 */
package com.example.tag_app

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

suspend fun completeTaskOfflineRequest(
    token: String,
    taskId: Int,
    completedAtFormatted: String,
    context: Context,
    comment: String?,
    photoIds: List<Int>?
): Result<CompleteTaskResponse> = withContext(Dispatchers.IO) {
    try {
        // Nothing is saved here despite the message; the caller decides what happens next.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return@withContext Result.failure(Exception("Нет подключения к интернету. Действие будет синхронизировано после подключения."))
        }

        val json = JSONObject().apply {
            put("task_id", taskId)
            put("completed_at", completedAtFormatted)
            // Only null is left out; an empty comment is still sent as "".
            if (comment != null) put("comment", comment)
            // An empty list is omitted like null, and ids [3, 7] become "photo_ids":[3,7].
            if (photoIds != null && photoIds.isNotEmpty()) put("photo_ids", org.json.JSONArray(photoIds))
        }

        val requestBody = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = okhttp3.Request.Builder()
            .url("${ApiClient.BASE_URL}/complete_task")
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()

        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string() ?: throw Exception("Empty response body")
            val responseJson = JSONObject(responseBody)
            val success = responseJson.getBoolean("success")
            val message = responseJson.getString("message")

            // ОБНОВЛЯЕМ ВРЕМЯ ПОСЛЕДНЕГО УСПЕШНОГО ВЗАИМОДЕЙСТВИЯ С API
            val sessionManager = SessionManager(context)
            // Reached only after both keys parse, so a malformed 2xx body throws before the
            // timestamp is updated.
            sessionManager.updateLastApiSuccess()

            Result.success(CompleteTaskResponse(success = success, message = message))
        } else {
            // The server's error text is appended, giving e.g. "…: 500 - <body>".
            val errorBody = response.body?.string() ?: "No error body"
            Result.failure(Exception("Ошибка при выполнении задачи: ${response.code} - $errorBody"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
