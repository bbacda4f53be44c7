/*
 * Tells the server a task was read by posting its id to read_task. On a parsed 2xx reply it
 * updates that task's read status in the cache and records an API success. When offline, nothing
 * is sent. HTTP errors, empty bodies and parse errors all become failures, and the reply reuses
 * the HeartbeatResponse shape.
 */
package com.example.tag_app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun markTaskAsReadRequest(context: Context, token: String, taskId: Int): Result<HeartbeatResponse> {
    return try {
        val isOnline = NetworkUtils.isNetworkAvailable(context)
        val sessionMgr = SessionManager(context)
        if (!isOnline) {
            // Nothing is sent and the cache is not touched, so the task keeps read_at null and is
            // marked again when it is next shown online; the caller learns that nothing was sent.
            Result.failure(Exception("Нет подключения к интернету"))
        } else {
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/read_task")
                .addHeader("Authorization", "Bearer $token")
                .post("{\"task_id\": $taskId}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            val response = ApiClient.client.newCall(request).execute()
            if (response.isSuccessful) {
                response.body?.string()?.let { responseBody ->
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.getBoolean("success")
                    val message = jsonResponse.getString("message")
                    // The cache changes only after both success and message have parsed, so a
                    // malformed 2xx reply leaves the cached read status untouched. The cache is
                    // updated even when the server's success field is false.
                    ApiClient.updateTaskReadStatusInCache(sessionMgr, taskId)
                    sessionMgr.updateLastApiSuccess()
                    Result.success(HeartbeatResponse(success = success, message = message))
                } ?: Result.failure(Exception("Empty response body"))
            } else {
                response.close()
                // This failure does not include the status code, unlike the heartbeat and upload
                // errors.
                Result.failure(Exception("Ошибка отметки задачи как прочитанной"))
            }
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
