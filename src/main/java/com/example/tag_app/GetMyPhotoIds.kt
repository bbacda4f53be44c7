/*
 * Fetches the list of photo ids the server reports for the current token. It first checks
 * connectivity, then POSTs an empty JSON object to get_my_photo_ids. The reply's photo_ids array
 * is turned into a list of Int, and the last API success time is recorded in SessionManager.
 */
package com.example.tag_app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

suspend fun getMyPhotoIdsRequest(context: Context, token: String): Result<List<Int>> {
    return withContext(Dispatchers.IO) {
        try {
            val isOnline = NetworkUtils.isNetworkAvailable(context)

            // Unlike trip creation, there is no offline fallback: without a connection it fails
            // immediately and sends no request.
            if (!isOnline) {
                return@withContext Result.failure(Exception("Нет подключения к интернету"))
            }

            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/get_my_photo_ids")
                .addHeader("Authorization", "Bearer $token")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = ApiClient.client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.getBoolean("success")
                    // A 2xx reply whose success flag is false becomes a failure carrying the
                    // server's message, or a default text if the message is missing.
                    if (success) {
                        val photoIdsArray = jsonResponse.getJSONArray("photo_ids")
                        val photoIds = mutableListOf<Int>()

                        // Server order is kept: [3, 9] becomes [3, 9]. An empty array gives an
                        // empty list, and that still counts as success.
                        for (i in 0 until photoIdsArray.length()) {
                            photoIds.add(photoIdsArray.getInt(i))
                        }

                        // Обновляем таймстамп ТОЛЬКО после успешного ответа от сервера
                        val sessionManager = SessionManager(context)
                        // The timestamp is updated only when success is true and every element has
                        // parsed as an Int.
                        sessionManager.updateLastApiSuccess()

                        Result.success(photoIds)
                    } else {
                        val errorMessage = jsonResponse.optString("message", "Неизвестная ошибка")
                        Result.failure(Exception("Ошибка сервера: $errorMessage"))
                    }
                } else {
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // For non-2xx replies the body is closed unread, and only the status code goes
                // into the error.
                response.close()
                Result.failure(Exception("Ошибка при получении списка фото: ${response.code}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
