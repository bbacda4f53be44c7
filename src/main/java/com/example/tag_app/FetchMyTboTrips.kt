/*
 * Loads the user's TBO trip history, either from a cached JSON object when offline or from a POST
 * to get_my_tbo_trips when online. The online path checks the HTTP status and then the JSON
 * success flag. It turns each trip object into a TboTripItem, records the sync time and caches the
 * raw trips array. The trip parsing is written out twice, once per branch, so any change to a
 * field has to be made in both places.
 */
package com.example.tag_app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// Получение истории рейсов ТБО
suspend fun getMyTboTripsRequest(
    context: Context,
    includePhotos: Boolean,
    token: String
): Result<GetMyTboTripsResponse> = withContext(Dispatchers.IO) {
        // JSON errors, network errors and session-manager errors thrown in the block are all
        // caught here and returned as a failed Result.
        try {
            // Проверка подключения к сети
            val isOnline = NetworkUtils.isNetworkAvailable(context)
            val sessionMgr = SessionManager(context)
            // Unlike the task loader, this offline path has no empty-list fallback: it returns
            // either the cached trips or a failure.
            if (!isOnline) {
                val cachedTripsJson = sessionMgr.getCachedTboTrips()
                if (cachedTripsJson != null) {
                    val jsonResponse = JSONObject(cachedTripsJson)
                    // getJSONArray throws if "trips" is missing, and the outer catch turns that
                    // into a failure.
                    val tripsArray = jsonResponse.getJSONArray("trips")
                    val trips = mutableListOf<TboTripItem>()
                    for (i in 0 until tripsArray.length()) {
                        val obj = tripsArray.getJSONObject(i)
                        // Required fields use getInt and getString, so one trip missing id,
                        // user_id, trip_number, trip_date, trip_type or created_at fails the whole
                        // load rather than skipping that trip.
                        val trip = TboTripItem(
                            id = obj.getInt("id"),
                            userId = obj.getInt("user_id"),
                            tripNumber = obj.getString("trip_number"),
                            tripDate = obj.getString("trip_date"),
                            tripType = obj.getString("trip_type"),
                            photoId = obj.let {
                                // For each optional field, an absent key or a JSON null gives
                                // null. A value that can't be converted, such as photo_id "abc",
                                // also gives null through the inner catch instead of failing the
                                // load.
                                try {
                                    if (it.has("photo_id") && !it.isNull("photo_id")) it.getInt("photo_id") else null
                                } catch (e: Exception) { null }
                            },
                            createdAt = obj.getString("created_at"),
                            syncAt = obj.let {
                                try {
                                    if (it.has("sync_at") && !it.isNull("sync_at")) it.getString("sync_at") else null
                                } catch (e: Exception) { null }
                            },
                            photo = obj.let {
                                try {
                                    if (it.has("photo") && !it.isNull("photo")) it.getString("photo") else null
                                } catch (e: Exception) { null }
                            },
                            comment = obj.let {
                                try {
                                    if (it.has("comment") && !it.isNull("comment")) it.getString("comment") else null
                                } catch (e: Exception) { null }
                            },
                            additionalPhotos = ApiClient.parseAdditionalPhotos(obj)
                        )
                        trips.add(trip)
                    }
                    // The offline result always reports success as true, because the cache is
                    // written only after a response whose success flag was true.
                    return@withContext Result.success(
                        GetMyTboTripsResponse(true, trips)
                    )
                } else {
                    return@withContext Result.failure(Exception("Нет подключения к интернету и нет кэшированных данных"))
                }
            }

            // includePhotos becomes a query flag, for example true gives ?include_photos=1 and
            // false gives ?include_photos=0. The body is an empty JSON object.
            val request = Request.Builder()
                .url("${ApiClient.BASE_URL}/get_my_tbo_trips?include_photos=${if (includePhotos) 1 else 0}")
                .addHeader("Authorization", "Bearer $token")
                .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()

            val response = ApiClient.client.newCall(request).execute()
            // On a non-2xx status the body is closed unread, and the status code goes into the
            // message, for example 401.
            if (!response.isSuccessful) {
                response.close()
                return@withContext Result.failure(Exception("Ошибка при получении истории рейсов: ${response.code}"))
            }

            val responseBody = response.body?.string() ?: return@withContext Result.failure(Exception("Empty response body"))
            val jsonResponse = JSONObject(responseBody)
            // getBoolean throws when "success" is missing, which ends in the catch. A false value
            // returns the server's message, or the default text if there is none.
            val success = jsonResponse.getBoolean("success")
            if (!success) {
                return@withContext Result.failure(Exception("Ошибка сервера: ${jsonResponse.optString("message", "Неизвестная ошибка")}"))
            }

            val tripsArray = jsonResponse.getJSONArray("trips")
            val trips = mutableListOf<TboTripItem>()
            for (i in 0 until tripsArray.length()) {
                val obj = tripsArray.getJSONObject(i)
                val trip = TboTripItem(
                    id = obj.getInt("id"),
                    userId = obj.getInt("user_id"),
                    tripNumber = obj.getString("trip_number"),
                    tripDate = obj.getString("trip_date"),
                    tripType = obj.getString("trip_type"),
                    photoId = obj.let {
                        try {
                            if (it.has("photo_id") && !it.isNull("photo_id")) it.getInt("photo_id") else null
                        } catch (e: Exception) { null }
                    },
                    createdAt = obj.getString("created_at"),
                    syncAt = obj.let {
                        try {
                            if (it.has("sync_at") && !it.isNull("sync_at")) it.getString("sync_at") else null
                        } catch (e: Exception) { null }
                    },
                    photo = obj.let {
                        try {
                            if (it.has("photo") && !it.isNull("photo")) it.getString("photo") else null
                        } catch (e: Exception) { null }
                    },
                    comment = obj.let {
                        try {
                            if (it.has("comment") && !it.isNull("comment")) it.getString("comment") else null
                        } catch (e: Exception) { null }
                    },
                    additionalPhotos = ApiClient.parseAdditionalPhotos(obj)
                )
                trips.add(trip)
            }

            // Обновляем время синхронизации
            sessionMgr.updateLastApiSuccess()

            // Кэшируем список рейсов как JSON
            val cacheObject = JSONObject().apply {
                // The array is cached exactly as received, so offline reads show whatever photo
                // data the last online call asked for through includePhotos.
                put("trips", tripsArray)
            }
            val cacheJson = cacheObject.toString()
            // The cache is written only after every trip has parsed, so one malformed trip leaves
            // the previous cache in place.
            sessionMgr.cacheTboTrips(cacheJson)

            // success is always true at this point, because false already returned above.
            Result.success(GetMyTboTripsResponse(success, trips))
        } catch (e: Exception) {
            Result.failure(e)
        }
}
