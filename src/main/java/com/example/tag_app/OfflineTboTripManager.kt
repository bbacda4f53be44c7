/*
 * Keeps TBO trips and their extra photos in a local database through tboTripDao and uploads them
 * to the server in the background. The save methods insert a trip with status PENDING and enqueue
 * TboTripSyncWorker under two unique WorkManager names. syncNow walks the pending rows, creates a
 * server trip for each row without a serverTripId, and then uploads that trip's additional photos
 * through syncAdditionalPhotos. A row is marked synced only when no additional-photo rows are left
 * for it. The work names "tbo_trip_sync_immediate" and "tbo_trip_sync_periodic" must match between
 * the scheduling and cancelling methods.
 */
package com.example.tag_app

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow

/**
 * Holds no state besides the DAO; the context is kept for WorkManager and SessionManager lookups.
 */
class OfflineTboTripManager(private val context: Context) {

    private val database = AppDatabase.getDatabase(context)
    val tripDao = database.tboTripDao()

    suspend fun saveTboTripOffline(
        tripDate: Long,
        tripType: String,
        photoFilePath: String,
        photoFileName: String,
        deviceCreatedAt: Long = System.currentTimeMillis(),
        comment: String? = null,
        mainSignature: String? = null
    ): Result<OfflineTboTripEntity> {
        return try {
            // The status PENDING makes the row eligible for getPendingTrips. createdAt is always
            // the insert time, while deviceCreatedAt can carry the original capture time and is
            // what syncNow sends to the server.
            val trip = OfflineTboTripEntity(
                tripDate = tripDate,
                tripType = tripType,
                photoFilePath = photoFilePath,
                photoFileName = photoFileName,
                syncStatus = "PENDING",
                createdAt = System.currentTimeMillis(),
                deviceCreatedAt = deviceCreatedAt,
                comment = comment,
                mainSignature = mainSignature
            )
            // The insert runs before scheduling, so the worker can see the row. If the insert
            // throws, nothing is scheduled and a failure is returned. If scheduling throws after a
            // successful insert, the row stays but the caller still gets a failure.
            val id = tripDao.insertTboTrip(trip)
            scheduleTripSync()

            // The returned copy carries the generated id narrowed from Long to Int; the local trip
            // value still has its default id.
            Result.success(trip.copy(id = id.toInt()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    fun getAllTrips(): Flow<List<OfflineTboTripEntity>> {
        return tripDao.getAllTrips()
    }

    suspend fun getTripById(id: Int): OfflineTboTripEntity? {
        return tripDao.getTripById(id)
    }

    /**
     * Only database rows are removed here; no photo files on disk are deleted by this method.
     */
    suspend fun deleteTrip(id: Int) {
        // Also delete associated additional photos
        tripDao.deleteAdditionalPhotosForTrip(id)
        tripDao.deleteTrip(id)
    }

    suspend fun getPendingTrips(): List<OfflineTboTripEntity> {
        return tripDao.getPendingTrips()
    }

    // Save trip for additional photo sync (existing server trip)
    suspend fun saveTripForAdditionalSync(
        tripDate: Long,
        tripType: String,
        photoFilePath: String,
        photoFileName: String,
        serverTripId: Int,
        serverTripNumber: String?,
        deviceCreatedAt: Long = System.currentTimeMillis(),
        comment: String? = null,
        mainSignature: String? = null
    ): Result<OfflineTboTripEntity> {
        return try {
            // Because serverTripId is set, syncNow skips trip creation for this row and only
            // uploads its additional photos before marking it synced.
            val trip = OfflineTboTripEntity(
                tripDate = tripDate,
                tripType = tripType,
                photoFilePath = photoFilePath,
                photoFileName = photoFileName,
                syncStatus = "PENDING",
                createdAt = System.currentTimeMillis(),
                deviceCreatedAt = deviceCreatedAt,
                comment = comment,
                mainSignature = mainSignature,
                serverTripId = serverTripId,
                serverTripNumber = serverTripNumber
            )
            val id = tripDao.insertTboTrip(trip)
            scheduleTripSync()
            Result.success(trip.copy(id = id.toInt()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * APPEND_OR_REPLACE chains the new one-time request after an unfinished one, or replaces a
     * chain that already failed or was cancelled. KEEP on the periodic work means repeated saves
     * do not restart its 15-minute cycle, which is WorkManager's minimum periodic interval.
     */
    private fun scheduleTripSync() {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncWork = OneTimeWorkRequestBuilder<TboTripSyncWorker>()
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "tbo_trip_sync_immediate",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                syncWork
            )

        val periodicSync = PeriodicWorkRequestBuilder<TboTripSyncWorker>(
            15, TimeUnit.MINUTES
        ).setConstraints(constraints).build()

        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(
                "tbo_trip_sync_periodic",
                ExistingPeriodicWorkPolicy.KEEP,
                periodicSync
            )
    }

    // Cancel scheduled sync if there are no pending trips
    suspend fun cancelTripSyncIfNeeded() {
        val pendingTrips = tripDao.getPendingTrips()
        // Both unique works are cancelled only when the DAO reports no pending trips, so a save
        // made after this check schedules them again.
        if (pendingTrips.isEmpty()) {
            WorkManager.getInstance(context).cancelUniqueWork("tbo_trip_sync_immediate")
            WorkManager.getInstance(context).cancelUniqueWork("tbo_trip_sync_periodic")
        }
    }

    // Get sync status
    suspend fun getTripStatus(tripId: Int): String? {
        return tripDao.getTripById(tripId)?.syncStatus
    }

    // Get failure reason if exists
    suspend fun getTripFailureReason(tripId: Int): String? {
        return tripDao.getTripById(tripId)?.failureReason
    }

    // Reset non-synced trips to pending and trigger an immediate sync
    fun scheduleImmediateSync() {
        // runBlocking blocks the calling thread until the reset is done. The reset has to finish
        // before the enqueue so the worker sees the previously non-synced rows as PENDING.
        runBlocking {
            tripDao.resetAllNonSyncedToPending()
        }
        // Unlike scheduleTripSync, this enqueues only the one-time request and leaves the periodic
        // work as it is.
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val syncWork = OneTimeWorkRequestBuilder<TboTripSyncWorker>()
            .setConstraints(constraints)
            .build()

        WorkManager.getInstance(context)
            .enqueueUniqueWork(
                "tbo_trip_sync_immediate",
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                syncWork
            )
    }

    // Cancel periodic sync
    fun cancelPeriodicSync() {
        WorkManager.getInstance(context).cancelUniqueWork("tbo_trip_sync_periodic")
    }

    suspend fun getPendingTripsCount(): Int {
        return tripDao.getPendingTripsCount()
    }

    // Add additional photo to an existing trip (stores in OFFLINE database only)
    suspend fun addAdditionalPhoto(
        tripId: Int,
        photoFilePath: String,
        photoFileName: String,
        comment: String? = null,
        signature: String? = null
    ): Result<OfflineTboAdditionalPhotoEntity> {
        return try {
            val additionalPhoto = OfflineTboAdditionalPhotoEntity(
                tripId = tripId,
                photoFilePath = photoFilePath,
                photoFileName = photoFileName,
                comment = comment,
                signature = signature
            )
            // No sync is scheduled and the trip's status is not changed here. The photo is
            // uploaded only when syncNow processes its trip as a pending row.
            val id = tripDao.insertAdditionalPhoto(additionalPhoto)
            Result.success(additionalPhoto.copy(id = id.toInt()))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Get additional photos for a specific trip (from OFFLINE database only)
    suspend fun getAdditionalPhotos(tripId: Int): List<OfflineTboAdditionalPhotoEntity> {
        // Any DAO error becomes an empty list, which callers cannot tell apart from a trip that
        // has no photos.
        return try {
            tripDao.getAdditionalPhotosForTrip(tripId)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Delete additional photos for a trip
    suspend fun deleteAdditionalPhotos(tripId: Int) {
        try {
            tripDao.deleteAdditionalPhotosForTrip(tripId)
        } catch (e: Exception) {
            // Errors are ignored
        }
    }

    // Delete a specific additional photo by ID
    suspend fun deleteAdditionalPhotoById(photoId: Int) {
        try {
            tripDao.deleteAdditionalPhotoById(photoId)
        } catch (e: Exception) {
            // Errors are ignored
        }
    }

    // Sync pending trips and their additional photos with the server
    suspend fun syncNow(): Boolean {
        // Runs on the IO dispatcher. A missing token returns false without touching any row, and
        // an empty pending list returns true.
        return withContext(Dispatchers.IO) {
            val sessionManager = SessionManager(context)
            val token = sessionManager.getToken() ?: return@withContext false

            val pendingTrips = tripDao.getPendingTrips()
            if (pendingTrips.isEmpty()) return@withContext true

            // This flag becomes false as soon as any trip is left PENDING or marked FAILED, but
            // the loop still goes on with the remaining trips.
            var allSynced = true

            for (trip in pendingTrips) {
                try {
                    val photoFile = File(trip.photoFilePath)
                    val existingServerTripId = trip.serverTripId
                    val existingServerTripNumber = trip.serverTripNumber

                    // Rows that already have a server trip only need their additional photos sent;
                    // their main photo is never uploaded again.
                    if (existingServerTripId != null) {
                        // Sync pending additional photos
                        val failedCount = syncAdditionalPhotos(context, token, this, trip.id, existingServerTripId)

                        // Stay pending if:
                        // 1. failedCount > 0
                        // 2. Additional photos remain
                        val hasAdditionalPhotos = tripDao.getAdditionalPhotosForTrip(trip.id).isNotEmpty()

                        if (failedCount == 0 && !hasAdditionalPhotos) {
                            tripDao.markTripAsSyncedWithServerInfo(
                                trip.id,
                                existingServerTripId,
                                existingServerTripNumber,
                                System.currentTimeMillis()
                            )
                            // The local main photo is removed only after the row is marked synced,
                            // so a failed mark leaves the file in place for a retry.
                            if (photoFile.exists()) {
                                runCatching { photoFile.delete() }
                            }
                        } else {
                            tripDao.updateTripStatusWithReason(
                                trip.id,
                                "PENDING",
                                "Additional photos pending: $failedCount"
                            )
                            allSynced = false
                        }
                        continue
                    }

                    // A missing main file marks the row FAILED instead of retrying it;
                    // scheduleImmediateSync is what resets non-synced rows back to PENDING.
                    if (!photoFile.exists()) {
                        tripDao.updateTripStatusWithReason(
                            trip.id,
                            "FAILED",
                            "Main photo file not found"
                        )
                        allSynced = false
                        continue
                    }

                    val createResult = ApiClient.createTboTrip(
                        token = token,
                        tripDate = trip.tripDate,
                        tripType = trip.tripType,
                        photoFile = photoFile,
                        context = context,
                        createdAt = trip.deviceCreatedAt,
                        comment = trip.comment,
                        signature = trip.mainSignature,
                        allowOfflineFallback = false
                    )

                    // These are vars because the onSuccess and onFailure lambdas assign them. They
                    // are copied into vals below so the null checks can smart-cast them.
                    var createdServerTripId: Int? = null
                    var createdServerPhotoId: Int? = null
                    var createdServerTripNumber: String? = null
                    var createFailureReason: String? = null

                    createResult.onSuccess { response ->
                        createdServerTripId = response.tripId
                        createdServerPhotoId = response.photoId
                        createdServerTripNumber = response.tripNumber
                    }.onFailure { e ->
                        createFailureReason = e.message ?: "Failed to create trip"
                    }

                    val serverTripId = createdServerTripId
                    val serverPhotoId = createdServerPhotoId
                    val serverTripNumber = createdServerTripNumber

                    // All three values are required, so a success response with any null field is
                    // treated like a failed create and marked FAILED.
                    if (serverTripId == null || serverPhotoId == null || serverTripNumber == null) {
                        tripDao.updateTripStatusWithReason(
                            trip.id,
                            "FAILED",
                            createFailureReason ?: "Failed to create trip"
                        )
                        allSynced = false
                        continue
                    }

                    val failedCount = syncAdditionalPhotos(
                        context,
                        token,
                        this,
                        trip.id,
                        serverTripId
                    )

                    // Same leftover check as above: rows still present after the upload mean some
                    // photos were not sent.
                    val hasAdditionalPhotos = tripDao.getAdditionalPhotosForTrip(trip.id).isNotEmpty()

                    if (failedCount == 0 && !hasAdditionalPhotos) {
                        tripDao.markTripAsSynced(
                            trip.id,
                            serverTripId,
                            serverPhotoId,
                            serverTripNumber,
                            System.currentTimeMillis()
                        )
                        runCatching { photoFile.delete() }
                    } else {
                        // Store server IDs and set status to PENDING
                        tripDao.updateServerTripInfoAndStatus(
                            trip.id,
                            serverTripId,
                            serverPhotoId,
                            serverTripNumber,
                            status = "PENDING",
                            reason = "Additional photos pending: $failedCount"
                        )
                        allSynced = false
                    }
                } catch (e: Exception) {
                    tripDao.updateTripStatusWithReason(
                        trip.id,
                        "FAILED",
                        "Sync failed: ${e.message}"
                    )
                    allSynced = false
                }
            }

            allSynced
        }
    }

    // Uploads the trip's additional photos and returns how many failed
    private suspend fun syncAdditionalPhotos(
        context: Context,
        token: String,
        scope: CoroutineScope,
        localTripId: Int,
        serverTripId: Int
    ): Int {
        // The list is read fresh from the DAO, so it includes photos added since the trip was last
        // processed.
        val additionalPhotos = tripDao.getAdditionalPhotosForTrip(localTripId)

        if (additionalPhotos.isEmpty()) {
            return 0
        }

        var failedCount = 0

        for (additionalPhoto in additionalPhotos) {
            val additionalPhotoFile = File(additionalPhoto.photoFilePath)
            // A missing file counts as a failure, but its row is not deleted, so the trip stays
            // pending on every run until the row is removed.
            if (!additionalPhotoFile.exists()) {
                failedCount++
                continue
            }

            val photoResult = ApiClient.addTboTripPhoto(
                token = token,
                tripId = serverTripId,
                photoFile = additionalPhotoFile,
                context = context,
                comment = additionalPhoto.comment,
                signature = additionalPhoto.signature
            )

            // On success the file is removed first and then the row. Removing the row keeps the
            // caller's leftover check limited to photos that failed.
            if (photoResult.isSuccess) {
                // Uploaded: remove the local file and its database record
                runCatching { additionalPhotoFile.delete() }
                tripDao.deleteAdditionalPhotoById(additionalPhoto.id)
            } else {
                failedCount++
            }
        }

        // The count includes both missing files and failed uploads. A value of 0 does not by
        // itself mean the trip is done, so callers also check for remaining rows.
        return failedCount
    }
}
