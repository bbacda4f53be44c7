/*
 * Uploads one photo for a trip as a multipart form POST and turns the server's JSON reply into a
 * Result. The file part's content type comes from the file name's extension, and comment and
 * signature are sent only when non-empty. Any thrown exception, including a network error or a
 * missing JSON key, is returned as Result.failure instead of escaping.
 */
package com.example.tag_app

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody

import org.json.JSONObject

/**
 * Runs on Dispatchers.IO because execute() blocks until the server answers.
 */
suspend fun addTboTripPhotoRequest(
    photoFile: File,
    tripId: Int,
    comment: String?,
    signature: String?,
    token: String
): Result<AddTboTripPhotoResponse> = withContext(Dispatchers.IO) {
    try {
        // Определяем MIME-тип файла
        val mimeType = when {
            // Matching ignores case, so "IMG_01.HEIC" gives image/heic, while a name like
            // "scan.gif" falls through to image/jpeg.
            photoFile.name.endsWith(".heic", ignoreCase = true) -> "image/heic"
            photoFile.name.endsWith(".heif", ignoreCase = true) -> "image/heif"
            photoFile.name.endsWith(".jpg", ignoreCase = true) -> "image/jpeg"
            photoFile.name.endsWith(".jpeg", ignoreCase = true) -> "image/jpeg"
            photoFile.name.endsWith(".png", ignoreCase = true) -> "image/png"
            photoFile.name.endsWith(".webp", ignoreCase = true) -> "image/webp"
            else -> "image/jpeg" // по умолчанию
        }

        // Создаем multipart запрос
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("trip_id", tripId.toString())
            .addFormDataPart(
                "file",
                photoFile.name,
                photoFile.asRequestBody(mimeType.toMediaTypeOrNull())
            )

        // Добавляем опциональные поля только если они заполнены
        if (!comment.isNullOrEmpty()) {
            // An empty string is treated like null, so no blank comment field is sent.
            requestBodyBuilder.addFormDataPart("comment", comment)
        }
        if (!signature.isNullOrEmpty()) {
            requestBodyBuilder.addFormDataPart("signature", signature)
        }

        val requestBody = requestBodyBuilder.build()

        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/add_tbo_trip_photo")
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()

        // The file is read while the body is written here, so an unreadable file fails as an
        // IOException that the catch returns.
        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            // A 2xx reply still needs all three keys, or JSONException becomes a failure;
            // success=false is still wrapped in Result.success.
            val json = JSONObject(response.body?.string() ?: throw Exception("Empty response body"))
            Result.success(
                AddTboTripPhotoResponse(
                    success = json.getBoolean("success"),
                    photoId = json.getInt("photo_id"),
                    message = json.getString("message")
                )
            )
        } else {
            // Only the status code is reported. The error body is not read, only closed.
            response.close()
            Result.failure(Exception("Ошибка добавления фото: ${response.code}"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
