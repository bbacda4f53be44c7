/*
 * Sends one TBO trip to the server as a multipart form POST to create_tbo_trip, authorised with a
 * bearer token. It adds the required date, type and photo parts, plus optional created_at, comment
 * and signature parts. It then reads the JSON reply into a CreateTboTripResponse. A successful
 * parse also records the time of the last API success in SessionManager, which is why the Context
 * is needed.
 */
package com.example.tag_app

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal suspend fun createTboTripOnlineRequest(
    token: String,
    tripDate: Long,
    tripType: String,
    photoFile: File,
    context: Context,
    createdAt: Long? = null,
    comment: String? = null,
    signature: String? = null
): Result<CreateTboTripResponse> {
    return withContext(Dispatchers.IO) {
        try {
            // The MIME type comes from the file extension, ignoring case. For example, "IMG.HEIC"
            // gives image/heic, while an unlisted extension such as ".gif" is still labelled
            // image/jpeg.
            val mediaType = when {
                photoFile.name.endsWith(".heic", true) -> "image/heic"
                photoFile.name.endsWith(".heif", true) -> "image/heif"
                photoFile.name.endsWith(".jpg", true) -> "image/jpeg"
                photoFile.name.endsWith(".jpeg", true) -> "image/jpeg"
                photoFile.name.endsWith(".png", true) -> "image/png"
                photoFile.name.endsWith(".webp", true) -> "image/webp"
                else -> "image/jpeg"
            }.toMediaTypeOrNull()

            // trip_date is sent as the plain decimal Long, so a tripDate of 42 is sent as "42". No
            // date formatting is applied to it.
            val requestBodyBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("trip_date", tripDate.toString())
                .addFormDataPart("trip_type", tripType)
                .addFormDataPart("file", photoFile.name, photoFile.asRequestBody(mediaType))

            createdAt?.let {
                // The timestamp is written in UTC with a literal Z suffix and milliseconds. A new
                // formatter is created on each call, so no formatter is shared between threads.
                val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault()).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                requestBodyBuilder.addFormDataPart("created_at", sdf.format(Date(it)))
            }
            // Null and empty strings are treated the same way: the part is left out.
            if (!comment.isNullOrEmpty()) {
                requestBodyBuilder.addFormDataPart("comment", comment)
            }
            if (!signature.isNullOrEmpty()) {
                requestBodyBuilder.addFormDataPart("signature", signature)
            }

            val requestBody = requestBodyBuilder.build()

            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/create_tbo_trip")
                .addHeader("Authorization", "Bearer $token")
                .post(requestBody)
                .build()

            // execute() blocks until the reply arrives, which is acceptable here because the call
            // runs on the IO dispatcher.
            val response = ApiClient.client.newCall(request).execute()
            if (response.isSuccessful) {
                val responseBody = response.body?.string()
                if (responseBody != null) {
                    // getBoolean, getInt and getString throw JSONException if a key is missing or
                    // has the wrong type. The catch below turns that into a failure.
                    val jsonResponse = JSONObject(responseBody)
                    val success = jsonResponse.getBoolean("success")
                    val tboTripId = jsonResponse.getInt("trip_id")
                    val photoId = jsonResponse.getInt("photo_id")
                    val tripNumber = jsonResponse.getString("trip_number")
                    val message = jsonResponse.getString("message")

                    // Обновляем таймстамп ТОЛЬКО после успешного ответа от сервера
                    val sessionManager = SessionManager(context)
                    // This runs only after every field has parsed, so a malformed reply does not
                    // update the success timestamp. The server's success flag is passed through as
                    // is: a false value still yields Result.success.
                    sessionManager.updateLastApiSuccess()

                    Result.success(
                        CreateTboTripResponse(
                            success = success,
                            tripId = tboTripId,
                            photoId = photoId,
                            tripNumber = tripNumber,
                            message = message
                        )
                    )
                } else {
                    // A 2xx status with no body counts as a failure.
                    Result.failure(Exception("Empty response body"))
                }
            } else {
                // For a non-2xx reply, only the HTTP status code goes into the error; the body is
                // not read, only closed.
                response.close()
                Result.failure(Exception("Ошибка создания рейса TBO: ${response.code}"))
            }
        } catch (e: Exception) {
            // Network errors, file errors and JSON errors are all returned as a failed Result.
            Result.failure(e)
        }
    }
}
