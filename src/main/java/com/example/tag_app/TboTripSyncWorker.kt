/*
 * Uploads locally queued trips and their extra photos to the server as a background job, and
 * records each trip's outcome in the local database. doWork reads the session token and the
 * pending trips. A trip with no server id is created on the server with its main photo, and its
 * additional photos are then pushed through syncAdditionalPhotos. A trip that already has a server
 * id only gets its photos pushed. Any trip left pending or failed raises a counter that enqueues
 * another run of this same worker under a unique name.
 */
package com.example.tag_app

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.io.File
import java.util.concurrent.TimeUnit

class TboTripSyncWorker(
    context: Context, 
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        return try {
            val db = AppDatabase.getDatabase(applicationContext)
            val dao = db.tboTripDao()
            val sessionManager = SessionManager(applicationContext)
            // Without a token the run ends with retry before any trip is read, so no trip status
            // changes.
            val token = sessionManager.getToken() ?: return Result.retry()

            val pendingTrips = dao.getPendingTrips()
            if (pendingTrips.isEmpty()) {
                return Result.success()
            }

            // Counts the trips that are not fully synced in this run; its only use is deciding
            // whether to enqueue the follow-up run.
            var failureCount = 0

            for (trip in pendingTrips) {
                try {
                    updateProgress(trip.id, 5)
                    val photoFile = File(trip.photoFilePath)
                    var serverTripId = trip.serverTripId
                    var serverTripNumber = trip.serverTripNumber

                    // 1. Create Trip on Server if not already created
                    if (serverTripId == null) {
                        // The main photo is needed only when the trip still has to be created, so
                        // the branch with an existing server id skips this check.
                        if (!photoFile.exists()) {
                            dao.updateTripStatusWithReason(
                                trip.id,
                                "FAILED",
                                "Main photo file not found"
                            )
                            failureCount++
                            continue
                        }

                        val createResult = ApiClient.createTboTrip(
                            token = token,
                            tripDate = trip.tripDate,
                            tripType = trip.tripType,
                            photoFile = photoFile,
                            context = applicationContext,
                            createdAt = trip.deviceCreatedAt,
                            comment = trip.comment,
                            signature = trip.mainSignature,
                            allowOfflineFallback = false
                        )

                        val tripResponse = createResult.getOrNull()
                        val createdTripId = tripResponse?.tripId
                        val createdPhotoId = tripResponse?.photoId
                        val createdTripNumber = tripResponse?.tripNumber

                        // All three ids must be present. If any is missing, the error text comes
                        // from the result's exception, or falls back to the fixed text when there
                        // is none.
                        if (createdTripId == null || createdPhotoId == null || createdTripNumber == null) {
                            val errorMsg = createResult.exceptionOrNull()?.message ?: "Failed to create trip"
                            dao.updateTripStatusWithReason(
                                trip.id,
                                "FAILED",
                                errorMsg
                            )
                            failureCount++
                            continue
                        }

                        serverTripId = createdTripId
                        val serverPhotoId = createdPhotoId
                        serverTripNumber = createdTripNumber
                        updateProgress(trip.id, 60)

                        // 2. Sync Additional Photos
                        val additionalPhotosFailed = syncAdditionalPhotos(dao, token, trip.id, serverTripId)

                        updateProgress(trip.id, 90)

                        // Double check if any photos are actually left in the DB
                        val remainingPhotos = dao.getAdditionalPhotosForTrip(trip.id)

                        // Upload failures are not the only way a photo can be left behind: a photo
                        // row stays in the table whenever its upload did not succeed. A non-empty
                        // list therefore also keeps the trip PENDING. The server ids are saved
                        // with that status, so the next run takes the else branch and does not
                        // create the trip again.
                        if (additionalPhotosFailed > 0 || remainingPhotos.isNotEmpty()) {
                            dao.updateServerTripInfoAndStatus(
                                trip.id,
                                serverTripId,
                                serverPhotoId,
                                serverTripNumber,
                                "PENDING",
                                "Additional photos pending: $additionalPhotosFailed"
                            )
                            failureCount++
                        } else {
                            dao.markTripAsSynced(
                                trip.id,
                                serverTripId,
                                serverPhotoId,
                                serverTripNumber,
                                System.currentTimeMillis()
                            )
                        }

                        // Cleanup Main Photo
                        try { photoFile.delete() } catch (e: Exception) {}
                        // By now the main photo has been deleted even if the trip stays PENDING,
                        // because the server returned a photo id for it. Later runs only need the
                        // additional photos.
                        updateProgress(trip.id, 100)

                    } else {
                        // If serverTripId exists, only sync the additional photos
                        // 1. Sync Additional Photos for this existing trip
                        updateProgress(trip.id, 60)
                        // Errors here mark the trip FAILED with the raw exception message, unlike
                        // the outer catch, which prefixes "Sync failed:".
                        try {
                            val additionalPhotosFailed = syncAdditionalPhotos(dao, token, trip.id, serverTripId)

                            updateProgress(trip.id, 90)

                            // 2. Check if any additional photos remain unsynced
                            val remainingPhotos = dao.getAdditionalPhotosForTrip(trip.id)

                            if (additionalPhotosFailed > 0 || remainingPhotos.isNotEmpty()) {
                                // Keep it PENDING if additional photos failed
                                dao.updateTripStatusWithReason(
                                    trip.id,
                                    "PENDING",
                                    "Additional photos pending: $additionalPhotosFailed"
                                )
                                failureCount++
                            } else {
                                // Mark as synced
                                dao.markTripAsSyncedWithServerInfo(
                                    trip.id,
                                    serverTripId,
                                    serverTripNumber,
                                    System.currentTimeMillis()
                                )

                                // The main photo may already have been deleted by the run that
                                // created the trip, hence the existence check.
                                try { if (photoFile.exists()) photoFile.delete() } catch (e: Exception) {}
                                updateProgress(trip.id, 100)
                            }
                        } catch (e: Exception) {
                            dao.updateTripStatusWithReason(
                                trip.id,
                                "FAILED",
                                e.message ?: "Sync failed"
                            )
                            failureCount++
                        }
                    }
                } catch (e: Exception) {
                    // Catches any error for a single trip, so one bad trip marks only itself
                    // FAILED and the loop goes on to the next.
                    dao.updateTripStatusWithReason(
                        trip.id,
                        "FAILED",
                        "Sync failed: ${e.message}"
                    )
                    failureCount++
                }
            }
            // Schedule immediate retry if any trip failed
            if (failureCount > 0) {
                // The follow-up run waits for a network connection plus 10 seconds. With
                // APPEND_OR_REPLACE, it is chained after any unfinished work under the same name,
                // or replaces that work if it failed or was cancelled.
                val constraints = Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()

                val retryWorkRequest = OneTimeWorkRequestBuilder<TboTripSyncWorker>()
                    .setConstraints(constraints)
                    .setInitialDelay(10, TimeUnit.SECONDS)
                    .build()

                WorkManager.getInstance(applicationContext).enqueueUniqueWork(
                    "tbo_trip_sync_immediate",
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    retryWorkRequest
                )
            }

            // Returns success even when trips failed; retrying them is left to the follow-up
            // request, not to WorkManager backoff.
            Result.success()

        } catch (e: Exception) {
            // Reached only by errors outside the per-trip handling, such as opening the database
            // or enqueuing, and asks WorkManager to rerun with backoff.
            Result.retry()
        }
    }

    /**
     * Each call replaces the worker's progress data, so observers only see the latest trip id and
     * step.
     */
    private suspend fun updateProgress(tripId: Int, progress: Int) {
        val data = Data.Builder()
            .putInt("tripId", tripId)
            .putInt("progress", progress)
            .build()
        setProgress(data)
    }

    /**
     * Returns how many of the trip's additional photos failed to upload. Uploaded photos are
     * removed from disk and from the table, so a rerun sends only what is left. For example, with
     * three photos of which one upload fails, it returns 1 and one row remains.
     */
    private suspend fun syncAdditionalPhotos(
        dao: TboTripDao,
        token: String,
        localTripId: Int,
        serverTripId: Int
    ): Int {
        val additionalPhotos = dao.getAdditionalPhotosForTrip(localTripId)

        if (additionalPhotos.isEmpty()) return 0

        var failedCount = 0

        for (additionalPhoto in additionalPhotos) {
            val photoFile = File(additionalPhoto.photoFilePath)
            // A missing file is counted as failed but its row is kept, so the trip stays PENDING
            // on every later run while that row exists.
            if (!photoFile.exists()) {
                failedCount++
                continue
            }

            val addPhotoResult = ApiClient.addTboTripPhoto(
                token = token,
                tripId = serverTripId,
                photoFile = photoFile,
                context = applicationContext,
                comment = additionalPhoto.comment,
                signature = additionalPhoto.signature
            )


            if (addPhotoResult.isSuccess) {
                try { photoFile.delete() } catch (e: Exception) {}
                dao.deleteAdditionalPhotoById(additionalPhoto.id)
            } else {
                // A failed result is counted only when it carries an exception; either way the row
                // stays and the caller's remaining-photos check still sees it.
                if (addPhotoResult.exceptionOrNull() != null) {
                    failedCount++
                }
            }
        }
        return failedCount
    }
}
