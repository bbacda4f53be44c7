/*
 * Creates a TBO trip and returns a CreateTboTripResponse wrapped in a Result, choosing between the
 * server and the local queue. If the network check reports a connection, the request goes to
 * ApiClient.createTboTripOnline first. If there is no connection, or the online call fails while
 * fallback is allowed, the trip goes to OfflineTboTripManager instead. Exceptions are caught and
 * turned into a failed Result.
 */
package com.example.tag_app

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tries the server first when online. If offline, or if the upload fails and fallback is allowed,
 * the trip is queued locally. A queued result reports success=true and uses the local id for both
 * tripId and photoId.
 */
suspend fun createTboTripRequest(
    context: Context,
    token: String,
    tripDate: Long,
    tripType: String,
    photoFile: File,
    createdAt: Long? = null,
    comment: String? = null,
    signature: String? = null,
    allowOfflineFallback: Boolean = true
): Result<CreateTboTripResponse> {
    // The network check, the upload and the local save are all blocking work, so the whole body
    // runs on the IO dispatcher.
    return withContext(Dispatchers.IO) {
        try {
            val isOnline = NetworkUtils.isNetworkAvailable(context)
            val offlineManager = OfflineTboTripManager(context)

            if (isOnline) {
                val onlineResult = ApiClient.createTboTripOnline(token, tripDate, tripType, photoFile, context, createdAt, comment, signature)
                if (onlineResult.isSuccess) {
                    return@withContext onlineResult
                }
                // With fallback turned off, the caller gets the online exception itself, or a
                // generic exception if the online result has none.
                if (!allowOfflineFallback) {
                    return@withContext Result.failure(onlineResult.exceptionOrNull() ?: Exception("?????? ???????? ????? TBO"))
                }
            }

            // FALLBACK: Сохраняем в очередь
            val effectiveCreatedAt = createdAt ?: System.currentTimeMillis()
            // Only the photo's path and name are passed on. This function does not read or copy
            // the file's bytes.
            val saveResult = offlineManager.saveTboTripOffline(
                tripDate = tripDate,
                tripType = tripType,
                photoFilePath = photoFile.absolutePath,
                photoFileName = photoFile.name,
                deviceCreatedAt = effectiveCreatedAt,
                comment = comment,
                mainSignature = signature
            )

            if (saveResult.isSuccess) {
                val tboTrip = saveResult.getOrThrow()
                // The local id fills tripId, photoId and the display number. For example, id 7
                // gives tripId 7, photoId 7 and "Офлайн рейс #7".
                Result.success(
                    CreateTboTripResponse(
                        success = true,
                        tripId = tboTrip.id,
                        photoId = tboTrip.id,
                        tripNumber = "Офлайн рейс #${tboTrip.id}",
                        message = "Рейс сохранен для загрузки при следующем подключении к интернету.",
                        isOffline = true
                    )
                )
            } else {
                val saveError = saveResult.exceptionOrNull()
                if (saveError != null) {
                    // Only the message of the save error is kept. The new exception does not carry
                    // the original as its cause.
                    Result.failure(Exception("Ошибка сохранения рейса: ${saveError.message}"))
                } else {
                    Result.failure(Exception("Неизвестная ошибка"))
                }
            }
        } catch (e: Exception) {
            // Failures from the network check, the manager's constructor or getOrThrow end up here
            // and are returned, not thrown.
            Result.failure(e)
        }
    }
}
