/*
 * Loads the caller's task list and worker id on the IO dispatcher. When offline it reads them from
 * a stored JSON snapshot, and when online it sends a POST to the server. A successful online load
 * writes a new snapshot with the raw tasks array and worker_id, in the same shape the offline
 * branch reads back. Exceptions thrown inside the block come back as Result.failure instead of
 * being rethrown.
 */
package com.example.tag_app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

// Top-level функция для получения задач
suspend fun getMyTasksRequest(
    context: Context,
    token: String
): Result<GetMyTasksResponse> = withContext(Dispatchers.IO) {
    // The catch turns JSON parse errors, I/O errors from execute and anything thrown by the
    // session manager or parseTaskItems into a failed Result.
    try {
        // Проверка подключения к сети
        val isOnline = NetworkUtils.isNetworkAvailable(context)
        val sessionMgr = SessionManager(context)
        // The offline path never touches the network. It tries the cached snapshot first and then
        // falls back to the stored worker id alone.
        if (!isOnline) {
            val cachedTasksJson = sessionMgr.getCachedTasks()
            if (cachedTasksJson != null) {
                val jsonResponse = JSONObject(cachedTasksJson)
                val jsonArray = jsonResponse.optJSONArray("tasks") ?: JSONArray()
                val workerId = jsonResponse.optInt("worker_id", -1)
                // optInt gives -1 when worker_id is absent, so a snapshot without it, or with 0 or
                // a negative id, is rejected.
                if (workerId <= 0) {
                    return@withContext Result.failure(Exception("Invalid cached worker_id"))
                }
                val tasksList = ApiClient.parseTaskItems(jsonArray)
                return@withContext Result.success(GetMyTasksResponse(tasksList, workerId))
            } else {
                // With no snapshot, a stored id such as "42" still gives success with an empty
                // task list. A missing, non-numeric or non-positive id such as "abc" or "0" gives
                // a failure.
                val workerIdString = sessionMgr.getWorkerId()
                val workerId = workerIdString?.toIntOrNull()
                return@withContext if (workerId != null && workerId > 0) {
                    Result.success(GetMyTasksResponse(emptyList(), workerId))
                } else {
                    Result.failure(Exception("No cached tasks and no network connection"))
                }
            }
        }

        val request = Request.Builder()
            .url("${ApiClient.BASE_URL}/get_my_tasks")
            .addHeader("Authorization", "Bearer $token")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // execute blocks the thread, which is why the whole function runs inside
        // withContext(Dispatchers.IO).
        val response = ApiClient.client.newCall(request).execute()
        if (response.isSuccessful) {
            val responseBody = response.body?.string()
            if (responseBody != null) {
                val jsonResponse = JSONObject(responseBody)
                val jsonArray = jsonResponse.optJSONArray("tasks") ?: JSONArray()
                val tasksList = ApiClient.parseTaskItems(jsonArray)
                val workerId = jsonResponse.optInt("worker_id", -1)
                // This check runs before updateLastApiSuccess and cacheTasks, so a response with a
                // bad id never overwrites the snapshot.
                if (workerId <= 0) {
                    return@withContext Result.failure(Exception("Invalid worker_id"))
                }

                sessionMgr.updateLastApiSuccess()

                // The snapshot keeps the raw tasks array rather than the parsed list, so the
                // offline branch reparses it with the same parseTaskItems call.
                val cacheJson = JSONObject().apply {
                    put("tasks", jsonArray)
                    put("worker_id", workerId)
                }.toString()
                sessionMgr.cacheTasks(cacheJson)

                Result.success(GetMyTasksResponse(tasksList, workerId))
            } else {
                Result.failure(Exception("Empty response body"))
            }
        } else {
            response.close()
            Result.failure(Exception("Ошибка загрузки задач"))
        }
    } catch (e: Exception) {
        Result.failure(e)
    }
}
