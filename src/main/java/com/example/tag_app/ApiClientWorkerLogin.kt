/*
 * Sends a worker's token to the login endpoint and returns the worker's id and name. When the
 * device is offline, it returns the cached profile from SessionManager instead. After a successful
 * online login it records the API success and caches the profile, so a later offline call can
 * answer without the network.
 */
package com.example.tag_app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun ApiClient.workerLoginRequest(context: Context, token: String): Result<WorkerLoginResponse> = withContext(Dispatchers.IO) {
    try {
        val isOnline = NetworkUtils.isNetworkAvailable(context)
        val sessionManager = SessionManager(context)
        // If the device is offline but no profile is cached, execution falls through to the
        // network request below.
        if (!isOnline) {
            sessionManager.getCachedProfile()?.let { cached ->
                val json = JSONObject(cached)
                return@withContext Result.success(
                    WorkerLoginResponse(
                        worker_id = json.getString("worker_id"),
                        worker_name = json.getString("worker_name")
                    )
                )
            }
        }

        val json = JSONObject().apply {
            put("token", token)
        }

        val body = json.toString().toRequestBody("application/json; charset=utf-8".toMediaType())

        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/worker_login")
            .post(body)
            .build()

        val response = ApiClient.client.newCall(request).execute()

        if (response.isSuccessful) {
            // A missing body returns a failure before the success is recorded or the profile is
            // cached.
            val responseBody = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response body"))
            val jsonResponse = JSONObject(responseBody)

            val result = WorkerLoginResponse(
                worker_id = jsonResponse.getString("worker_id"),
                worker_name = jsonResponse.getString("worker_name")
            )

            // Обновляем последнюю успешную загрузку через API
            sessionManager.updateLastApiSuccess()

            // Кэшируем профиль
            sessionManager.cacheProfile(JSONObject().apply {
                put("worker_id", jsonResponse.getString("worker_id"))
                put("worker_name", jsonResponse.getString("worker_name"))
            }.toString())

            Result.success(result)
        } else {
            response.close()
            // Any non-success HTTP status is reported as an invalid-token failure.
            Result.failure(Exception("Неверный токен"))
        }
    } catch (e: Exception) {
        // Network errors and JSON errors from missing fields end up here and are returned as a
        // failure instead of being thrown.
        Result.failure(e)
    }
}
