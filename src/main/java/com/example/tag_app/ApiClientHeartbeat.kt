/*
 * Sends an authenticated heartbeat POST with an empty JSON object and turns the reply into a
 * Result of HeartbeatResponse. Each of these ends as a failure instead of being thrown: no
 * network, a non-2xx status, an empty body, or any exception. Only a 2xx reply whose fields both
 * parse records an API success in SessionManager.
 */
package com.example.tag_app

import android.content.Context
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

internal suspend fun heartbeatRequest(context: Context, token: String): Result<HeartbeatResponse> {
    return try {
        // The early return skips building any request when there is no connection.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Result.failure(Exception("Нет подключения к интернету"))
        }
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/heartbeat")
            .addHeader("Authorization", "Bearer $token")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            response.body?.string()?.let { responseBody ->
                val jsonResponse = JSONObject(responseBody)
                // getBoolean and getString throw on a missing or mistyped key, and the outer catch
                // turns that into a failure, so updateLastApiSuccess runs only after both fields
                // parse.
                val success = jsonResponse.getBoolean("success")
                val message = jsonResponse.getString("message")
                val sessionMgr = SessionManager(context)
                sessionMgr.updateLastApiSuccess()
                Result.success(HeartbeatResponse(success = success, message = message))
            } ?: Result.failure(Exception("Empty response body"))
        } else {
            // The body is never read on this path, so it is closed here to release the connection.
            response.close()
            Result.failure(Exception("Ошибка heartbeat: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
