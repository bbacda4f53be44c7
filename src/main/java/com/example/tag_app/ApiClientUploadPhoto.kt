/*
 * Uploads one image file as a multipart form to upload_photo for a task and returns the server's
 * photo id and message. The checks run in order: first the network, then a null taskId, and each
 * fails before the file is read. The form carries the file, an optional created_at and the
 * task_id. A parsed 2xx reply records an API success in SessionManager. Any other status gives a
 * failure that carries the code and the server's error text.
 */
package com.example.tag_app

import android.content.Context
import java.io.File
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

internal suspend fun uploadPhotoRequest(
    context: Context,
    taskId: Int?,
    imageFile: File,
    createdAt: Long?,
    token: String
): Result<UploadPhotoResponse> {
    return try {
        if (!NetworkUtils.isNetworkAvailable(context)) {
            return Result.failure(Exception("Нет подключения к интернету"))
        }
        // taskId is nullable in the signature, but the form always needs a task_id, so null is
        // refused here.
        if (taskId == null) {
            return Result.failure(Exception("task_id is required"))
        }
        // The MIME type comes from the file name. If toMediaTypeOrNull cannot parse it, it yields
        // null and the file part is sent without a content type.
        val mimeType = ApiClient.resolvePhotoMimeType(imageFile.name)
        val requestBodyBuilder = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("file", imageFile.name, imageFile.asRequestBody(mimeType.toMediaTypeOrNull()))
        if (createdAt != null) {
            // createdAt is sent as its decimal string, so 1234L becomes "1234". When it is null
            // the field is left out of the form.
            requestBodyBuilder.addFormDataPart("created_at", createdAt.toString())
        }
        requestBodyBuilder.addFormDataPart("task_id", taskId.toString())
        val requestBody = requestBodyBuilder.build()
        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/upload_photo")
            .addHeader("Authorization", "Bearer $token")
            .post(requestBody)
            .build()
        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            response.body?.string()?.let { responseBody ->
                val jsonResponse = JSONObject(responseBody)
                val success = jsonResponse.getBoolean("success")
                // photo_id must be present and must be an int. Otherwise getInt throws and the
                // catch returns a failure before any success is recorded.
                val photoId = jsonResponse.getInt("photo_id")
                val message = jsonResponse.getString("message")
                val sessionMgr = SessionManager(context)
                sessionMgr.updateLastApiSuccess()
                Result.success(
                    UploadPhotoResponse(
                        success = success,
                        photo_id = photoId,
                        message = message
                    )
                )
            } ?: Result.failure(Exception("Empty response body"))
        } else {
            // Reading the error body here also consumes it. If the body is missing, the message
            // falls back to "Unknown error".
            val errorBody = response.body?.string() ?: "Unknown error"
            Result.failure(Exception("Ошибка при загрузке фото: ${response.code} - $errorBody"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
