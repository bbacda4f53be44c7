/*
 * Acts as the app's single network entry point: shared HTTP setup, JSON parsing helpers for task
 * and trip payloads, and a helper that stamps read times into cached tasks. The public suspend
 * functions each move their work onto Dispatchers.IO with withContext and pass their arguments to
 * a matching request function, so callers may invoke them from the main thread. State shared
 * across calls is the base URL taken from Config, one OkHttpClient, and a SessionManager that
 * setContext replaces. The parsing helpers are pure: they read a JSONObject or JSONArray and
 * return Kotlin models or null, without touching shared state.
 */
package com.example.tag_app

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object ApiClient {
    /**
     * Read from Config once, when the object is first accessed, so later changes to
     * Config.BASE_URL are not seen here.
     */
    internal val BASE_URL = Config.BASE_URL
    /**
     * One client instance is kept for the whole object so requests share OkHttp's connection pool
     * and thread resources instead of building new ones.
     */
    internal val client = OkHttpClient()
    /**
     * Null until setContext runs; each setContext call swaps in a fresh SessionManager built from
     * the context it is given.
     */
    private var sessionManager: SessionManager? = null

    /**
     * Matches only the name's suffix, ignoring case: "IMG.HEIC" gives image/heic, while
     * "scan.txt", "photo.JPG" and a name with no extension all fall through to image/jpeg.
     */
    internal fun resolvePhotoMimeType(fileName: String): String {
        return when {
            fileName.endsWith(".heic", ignoreCase = true) -> "image/heic"
            fileName.endsWith(".heif", ignoreCase = true) -> "image/heif"
            fileName.endsWith(".png", ignoreCase = true) -> "image/png"
            fileName.endsWith(".gif", ignoreCase = true) -> "image/gif"
            fileName.endsWith(".webp", ignoreCase = true) -> "image/webp"
            fileName.endsWith(".avif", ignoreCase = true) -> "image/avif"
            fileName.endsWith(".jp2", ignoreCase = true) -> "image/jp2"
            fileName.endsWith(".bmp", ignoreCase = true) -> "image/bmp"
            // Both the three-letter and four-letter TIFF extensions map to the same type.
            fileName.endsWith(".tif", ignoreCase = true) || fileName.endsWith(".tiff", ignoreCase = true) -> "image/tiff"
            else -> "image/jpeg"
        }
    }

    /**
     * Парсит additional_photos из TBO trip объекта
     * @param tripObj JSONObject с trip данными
     * @return список TboAdditionalPhoto или null если отсутствует/пустой
     */
    internal fun parseAdditionalPhotos(tripObj: JSONObject): List<TboAdditionalPhoto>? {
        // The outer try makes the result all-or-nothing: one bad entry discards every parsed photo
        // and returns null.
        return try {
            if (!tripObj.has("additional_photos") || tripObj.isNull("additional_photos")) {
                return null
            }
            val array = tripObj.getJSONArray("additional_photos")
            val photos = mutableListOf<TboAdditionalPhoto>()
            for (i in 0 until array.length()) {
                // getJSONObject throws when an element is not an object, for example
                // [{"photo":"a"}, 5]; the catch below then turns that into null.
                val obj = array.getJSONObject(i)
                photos.add(
                    TboAdditionalPhoto(
                        photo = if (obj.has("photo") && !obj.isNull("photo")) obj.getString("photo") else null,
                        comment = if (obj.has("comment") && !obj.isNull("comment")) obj.getString("comment") else null,
                        signature = if (obj.has("signature") && !obj.isNull("signature")) obj.getString("signature") else null
                    )
                )
            }
            // An empty array is reported the same way as a missing or null key, so callers only
            // need to check for null.
            if (photos.isEmpty()) null else photos
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Парсит массив задач из JSON, фильтруя невалидные записи.
     * Задача считается валидной ТОЛЬКО если:
     * - id > 0 (положительное ID)
     * - user_id > 0
     * - deposit_id > 0
     * - task не пустой (не blank)
     */
    internal fun parseTaskItems(tasksArray: JSONArray): List<TaskItem> {
        val tasks = mutableListOf<TaskItem>()
        for (i in 0 until tasksArray.length()) {
            // Entries that are not JSON objects are skipped silently instead of failing the whole
            // list.
            val taskObj = tasksArray.optJSONObject(i) ?: continue
            
            // Проверяем валидность данных ДО создания объекта
            val id = taskObj.optInt("id", -1)
            val userId = taskObj.optInt("user_id", -1)
            val depositId = taskObj.optInt("deposit_id", -1)
            val task = taskObj.optString("task", "")
            
            // ФИЛЬТРАЦИЯ: Пропускаем задачи с невалидными данными
            if (id <= 0 || userId <= 0 || depositId <= 0 || task.isBlank()) {
                continue // Пропускаем задачу, только если ВСЁ валидно - добавляем
            }
            
            val photoIds = try {
                if (taskObj.has("photo_ids") && !taskObj.isNull("photo_ids")) {
                    val phArray = taskObj.getJSONArray("photo_ids")
                    val list = mutableListOf<Int>()
                    for (j in 0 until phArray.length()) {
                        // Non-positive or non-numeric entries are dropped: [3, -1, "x", 7] becomes
                        // [3, 7].
                        val parsed = phArray.optInt(j, -1)
                        if (parsed > 0) {
                            list.add(parsed)
                        }
                    }
                    // A present but empty array yields an empty list, which differs from the null
                    // returned when photo_ids is absent or JSON null.
                    list
                } else null
            } catch (_: Exception) { null }
            
            val depositName = try {
                if (taskObj.has("deposit_name") && !taskObj.isNull("deposit_name")) {
                    taskObj.getString("deposit_name")
                } else null
            } catch (_: Exception) { null }
            
            // Missing flags default to false, so a task without requires_photo is treated as not
            // needing a photo.
            val done = taskObj.optBoolean("done", false)
            val requiresPhoto = taskObj.optBoolean("requires_photo", false)
            // getInt throws on a value that cannot be read as a number; the catch turns that into
            // null instead of dropping the task.
            val photoId = try {
                if (taskObj.has("photo_id") && !taskObj.isNull("photo_id")) {
                    taskObj.getInt("photo_id")
                } else null
            } catch (_: Exception) { null }
            val readAt = try {
                if (taskObj.has("read_at") && !taskObj.isNull("read_at")) {
                    taskObj.getString("read_at")
                } else null
            } catch (_: Exception) { null }
            val comment = try {
                if (taskObj.has("comment") && !taskObj.isNull("comment")) {
                    taskObj.getString("comment")
                } else null
            } catch (_: Exception) { null }
            
            tasks.add(
                TaskItem(
                    id = id,
                    user_id = userId,
                    deposit_id = depositId,
                    deposit_name = depositName,
                    task = task,
                    done = done,
                    requires_photo = requiresPhoto,
                    photo_id = photoId,
                    photoIds = photoIds,
                    read_at = readAt,
                    comment = comment
                )
            )
        }
        // Valid tasks keep the order they had in the input array.
        return tasks
    }

    fun setContext(context: Context) {
        sessionManager = SessionManager(context)
    }

    suspend fun workerLogin(token: String, context: Context): Result<WorkerLoginResponse> {
        // Same pattern as the wrappers below: the request runs on the IO dispatcher and its Result
        // is returned unchanged to the caller.
        return withContext(Dispatchers.IO) {
            workerLoginRequest(context, token)
        }
    }

    suspend fun getMyTasks(token: String, context: Context): Result<GetMyTasksResponse> {
        return withContext(Dispatchers.IO) {
            getMyTasksRequest(context, token)
        }
    }

    suspend fun markTaskAsRead(
        token: String,
        taskId: Int,
        context: Context
    ): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        markTaskAsReadRequest(context, token, taskId)
    }

    suspend fun completeTask(
        token: String,
        taskId: Int,
        context: Context,
        comment: String? = null,
        photoIds: List<Int>? = null
    ): Result<CompleteTaskResponse> = withContext(Dispatchers.IO) {
        completeTaskRequest(context, token, taskId, comment, photoIds)
    }
    /**
     * Complete task with explicit client timestamp.
     */
    suspend fun completeTaskOffline(
        token: String,
        taskId: Int,
        completedAtFormatted: String,
        context: Context,
        comment: String? = null,
        photoIds: List<Int>? = null
    ): Result<CompleteTaskResponse> = withContext(Dispatchers.IO) {
        // Argument order here differs from the wrapper's: token comes first and context fourth, so
        // reordering must be done by name or with care.
        completeTaskOfflineRequest(
            token,
            taskId,
            completedAtFormatted,
            context,
            comment,
            photoIds
        )
    }

    suspend fun uploadPhoto(
        token: String,
        imageFile: File,
        context: Context,
        createdAt: Long? = null,
        taskId: Int? = null
    ): Result<UploadPhotoResponse> = withContext(Dispatchers.IO) {
        // The request function takes context, taskId, file, createdAt and token in that positional
        // order, unlike this wrapper's parameter list.
        uploadPhotoRequest(context, taskId, imageFile, createdAt, token)
    }

    suspend fun uploadPhotoWithOfflineSupport(
        token: String,
        imageFile: File,
        context: Context,
        taskId: Int? = null
    ): Result<UploadPhotoResponse> = withContext(Dispatchers.IO) {
        uploadPhotoWithOfflineSupportRequest(context, token, imageFile, taskId)
    }

    suspend fun getPhoto(
        token: String,
        photoId: Int,
        context: Context
    ): Result<ByteArray> = withContext(Dispatchers.IO) {
        // The Result carries the raw bytes of the photo.
        getPhotoRequest(context, photoId, token)
    }

    /**
     * Получает список photo_id
     */
    suspend fun getMyPhotoIds(token: String, context: Context): Result<List<Int>> = withContext(Dispatchers.IO) {
        getMyPhotoIdsRequest(context, token)
    }

    /**
     * Update read_at in cached tasks
     */
    internal fun updateTaskReadStatusInCache(sessionMgr: SessionManager, taskId: Int) {
        // The empty catch covers every step, and the only write is cacheTasks near the end, so any
        // parse failure leaves the stored cache as it was.
        try {
            val cachedTasksJson = sessionMgr.getCachedTasks() ?: return
            val jsonObj = JSONObject(cachedTasksJson)
            val tasksArray = jsonObj.getJSONArray("tasks")

            for (i in 0 until tasksArray.length()) {
                val taskObj = tasksArray.getJSONObject(i)
                // getInt throws if any entry before the match lacks a numeric id, which aborts the
                // whole update.
                if (taskObj.getInt("id") == taskId) {
                    // A new formatter is built for each use because SimpleDateFormat is not
                    // thread-safe; it yields millisecond precision in UTC.
                    val sdf = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault())
                    // The 'Z' suffix marks the time as UTC
                    sdf.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    val readAt = sdf.format(java.util.Date())
                    taskObj.put("read_at", readAt)
                    // Only the first task with this id is stamped; any later duplicate keeps its
                    // old read_at.
                    break
                }
            }

            // The cache is rewritten even when no task matched, in which case its content is the
            // same JSON reserialized.
            val updatedJson = jsonObj.toString()
            sessionMgr.cacheTasks(updatedJson)
        } catch (e: Exception) {
        }
    }

    suspend fun heartbeat(token: String, context: Context): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        heartbeatRequest(context, token)
    }

    /**
     * Create TBO trip with photo
     */
    suspend fun createTboTrip(
        token: String,
        tripDate: Long,
        tripType: String,
        photoFile: File,
        context: Context,
        createdAt: Long? = null,
        comment: String? = null,
        signature: String? = null,
        allowOfflineFallback: Boolean = true
    ): Result<CreateTboTripResponse> = withContext(Dispatchers.IO) {
        // allowOfflineFallback defaults to true here and is forwarded as the last argument.
        createTboTripRequest(
            context,
            token,
            tripDate,
            tripType,
            photoFile,
            createdAt,
            comment,
            signature,
            allowOfflineFallback
        )
    }

    /**
     * Create TBO trip online
     */
    internal suspend fun createTboTripOnline(
        token: String,
        tripDate: Long,
        tripType: String,
        photoFile: File,
        context: Context,
        createdAt: Long? = null,
        comment: String? = null,
        signature: String? = null
    ): Result<CreateTboTripResponse> = withContext(Dispatchers.IO) {
        // Unlike createTboTrip, this entry point takes no offline fallback flag.
        createTboTripOnlineRequest(
            token,
            tripDate,
            tripType,
            photoFile,
            context,
            createdAt,
            comment,
            signature
        )
    }

    /**
     * Get TBO trips
     */
    suspend fun getMyTboTrips(
        token: String,
        context: Context,
        includePhotos: Boolean = true
    ): Result<GetMyTboTripsResponse> = withContext(Dispatchers.IO) {
        // includePhotos defaults to true, and the request function receives it before the token.
        getMyTboTripsRequest(context, includePhotos, token)
    }

    /**
     * Add photo to existing TBO trip
     */
    suspend fun addTboTripPhoto(
        token: String,
        tripId: Int,
        photoFile: File,
        context: Context,
        comment: String? = null,
        signature: String? = null
    ): Result<AddTboTripPhotoResponse> = withContext(Dispatchers.IO) {
        // No Context is forwarded here, unlike the other wrappers; the request takes file, trip
        // id, comment, signature and token in that order.
        addTboTripPhotoRequest(photoFile, tripId, comment, signature, token)
    }
}
