/*
 * Downloads the raw bytes of one photo by id with a bearer-token GET on the IO dispatcher. Unlike
 * the task and trip loaders it has no cache, so being offline fails at once.
 */
package com.example.tag_app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

suspend fun getPhotoRequest(
    context: Context,
    photoId: Int,
    token: String
): Result<ByteArray> = withContext(Dispatchers.IO) {
    try {
        // Проверка подключения к сети
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return@withContext Result.failure(Exception("Нет подключения к интернету"))
        }

        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/get_photo/$photoId")
            .addHeader("Authorization", "Bearer $token")
            .build()

        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            // bytes() reads the whole image into memory.
            val responseBody = response.body?.bytes()
            if (responseBody != null) {
                Result.success(responseBody)
            } else {
                Result.failure(Exception("Empty response body"))
            }
        } else {
            response.close()
            // On a non-2xx status the body is closed unread, and only the status code, for example
            // 404, is reported.
            Result.failure(Exception("Ошибка при загрузке фото: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
