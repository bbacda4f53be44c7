/*
 * Copies each extra photo of a new TBO trip into its own file, then uploads it to the server trip
 * or queues it under the offline trip, depending on effectiveOnline. Required categories are
 * handled first and photosList second, both through the same copy-then-send steps, and both add to
 * one success counter. Online, a photo is first recorded against a local retry trip, and that
 * record is removed once the server accepts the upload. After both loops the trip is marked
 * created, its number is stored and a toast reports the outcome. The main photo is never sent
 * here; it only adds one to the reported total.
 */
package com.example.tag_app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * localRetryTripId is handed to ensureLocalRetryTripId for every photo in both loops, so whatever
 * that call stores there is seen by later photos.
 */
internal suspend fun uploadTboPhotos(
    requiredCategories: MutableState<List<RequiredPhotoCategory>>,
    mainFromRequired: Boolean,
    photosList: MutableState<List<PhotoWithComment>>,
    context: Context,
    effectiveOnline: Boolean,
    tripIdForAdditional: Int,
    offlineTboTripManager: OfflineTboTripManager,
    token: String,
    response: CreateTboTripResponse,
    isTripCreated: MutableState<Boolean>,
    generatedTripNumber: MutableState<String?>,
    scope: CoroutineScope,
    mainRequiredIndex: Int,
    localRetryTripId: Ref.ObjectRef<Int?>,
    tripDate: Long,
    tripType: String,
    photoFile: File,
    createdAtTime: Long,
    mainPhoto: PhotoWithComment,
    mainSignature: String
) {
    // Counts server uploads when online and local queue inserts when offline. It does not include
    // the main photo.
    var additionalPhotosSuccess = 0
    // The outer try covers both loops and the final state updates, and each photo has its own
    // inner try, so one bad photo does not stop the others.
    try {
        // Indexes follow requiredCategories.value as read here, and mainRequiredIndex is compared
        // with them only when mainFromRequired is true.
        requiredCategories.value.forEachIndexed { index, category ->
            // Skip the category that already holds the main photo
            if (mainFromRequired && index == mainRequiredIndex) return@forEachIndexed
            // Categories without a chosen photo are skipped.
            val photo = category.photo ?: return@forEachIndexed
            try {
                val photoUri = photo.uri
                val mimeType = context.contentResolver.getType(photoUri)
                // A null or unlisted MIME type falls back to ".jpg".
                val extension = when {
                    mimeType == "image/jpeg" -> ".jpg"
                    mimeType == "image/png" -> ".png"
                    mimeType == "image/webp" -> ".webp"
                    mimeType == "image/heic" -> ".heic"
                    mimeType == "image/heif" -> ".heif"
                    else -> ".jpg"
                }
                // Only spaces are replaced, so other characters reach the file name unchanged, and
                // two categories with the same display name give the same base name.
                val sanitizedName = category.displayName.replace(" ", "_")
                // Appending and then removing the extension leaves the bare base name: "Front
                // view" with image/png gives "tbo_photo_Front_view", and ".png" is passed
                // separately.
                val fileName = "tbo_photo_${sanitizedName}$extension".removeSuffix(extension)
                // outputFile is what is later uploaded, or queued by its absolute path and name.
                val outputFile = createPersistentTboFile(context, fileName, extension)
                // A null input stream skips the copy without an exception, and the steps below
                // still run with outputFile.
                context.contentResolver.openInputStream(photoUri)?.use { inputStream ->
                    FileOutputStream(outputFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // Online with a trip id of zero or less matches neither branch, so the copy stays
                // on disk and nothing is sent, queued or counted.
                if (effectiveOnline && tripIdForAdditional > 0) {
                    // This stays null unless the local retry record is saved, and in that case the
                    // cleanup after upload deletes nothing.
                    var savedAdditionalPhotoId: Int? = null
                    // While online with a positive server trip id, each photo is also recorded
                    // against a local retry trip before the server upload. That local record does
                    // not add to the success count.
                    val retryTripId = ensureLocalRetryTripId(localRetryTripId, effectiveOnline, tripIdForAdditional, offlineTboTripManager, tripDate, tripType, photoFile, response, createdAtTime, mainPhoto, mainSignature)
                    // A null or non-positive retry id skips the local record, but the server
                    // upload below still happens.
                    if (retryTripId != null && retryTripId > 0) {
                        // Blank comments and signatures are sent as null.
                        val comment = category.comment.takeIf { it.isNotBlank() }
                        val signature = category.signature.takeIf { it.isNotBlank() }
                        val result = offlineTboTripManager.addAdditionalPhoto(retryTripId, outputFile.absolutePath, outputFile.name, comment, signature)
                        // The saved record's id is kept so the success path can remove it.
                        result.onSuccess { savedAdditionalPhotoId = it.id }
                    }
                    val comment = category.comment.takeIf { it.isNotBlank() }
                    val signature = category.signature.takeIf { it.isNotBlank() }
                    // The upload always targets tripIdForAdditional, whether or not the local
                    // record was saved.
                    val addPhotoResult = ApiClient.addTboTripPhoto(token, tripIdForAdditional, outputFile, context, comment, signature)
                    addPhotoResult.onSuccess {
                        additionalPhotosSuccess++
                        // Фото уже на сервере: его запись в рейсе для повторной отправки больше не нужна
                        scope.launch {
                            savedAdditionalPhotoId?.let { offlineTboTripManager.deleteAdditionalPhotoById(it) }
                        }
                        // The local copy is deleted only after a successful server upload. On
                        // failure it is kept, and scheduleImmediateSync is asked to push it in the
                        // background.
                        runCatching { outputFile.delete() }
                    }
                    // Any local retry record saved above is also left in place.
                    addPhotoResult.onFailure {
                        offlineTboTripManager.scheduleImmediateSync()
                        Toast.makeText(context, "Ошибка сети. Фото будет загружено в фоне.", Toast.LENGTH_LONG).show()
                    }
                } else if (!effectiveOnline) {
                    // Offline, response.tripId is used as the local trip id. A zero or negative id
                    // queues nothing and counts nothing.
                    val localTripId = response.tripId.takeIf { it > 0 } ?: -1
                    if (localTripId > 0) {
                        val comment = category.comment.takeIf { it.isNotBlank() }
                        val signature = category.signature.takeIf { it.isNotBlank() }
                        val result = offlineTboTripManager.addAdditionalPhoto(localTripId, outputFile.absolutePath, outputFile.name, comment, signature)
                        // Only a successful queue insert counts, and a failed Result is dropped
                        // without a message.
                        if (result.isSuccess) {
                            additionalPhotosSuccess++
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when the photo could not be copied, before it is sent or queued
                Toast.makeText(context, "Ошибка сохранения фото", Toast.LENGTH_SHORT).show()
            }
        }
        // Index 0 of photosList is skipped unless the main photo came from a required category, so
        // in that case every list photo counts as additional.
        val startIndex = if (mainFromRequired) 0 else 1
        // With startIndex 1, an empty or single-item list runs no iterations, and photosList.value
        // is read again on every pass.
        for (index in startIndex until photosList.value.size) {
            try {
                val photoWithComment = photosList.value[index]
                val photoUri = photoWithComment.uri
                val mimeType = context.contentResolver.getType(photoUri)
                val additionalExtension = when {
                    mimeType == "image/jpeg" -> ".jpg"
                    mimeType == "image/png" -> ".png"
                    mimeType == "image/webp" -> ".webp"
                    mimeType == "image/heic" -> ".heic"
                    mimeType == "image/heif" -> ".heif"
                    else -> ".jpg"
                }
                // List files are named by position, for example index 2 gives "tbo_photo_2".
                val fileName = "tbo_photo_$index"
                val outputFile = createPersistentTboFile(context, fileName, additionalExtension)
                context.contentResolver.openInputStream(photoUri)?.use { inputStream ->
                    FileOutputStream(outputFile).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                // This is the same flow as the category loop, including the fall-through when
                // online with a non-positive trip id.
                if (effectiveOnline && tripIdForAdditional > 0) {
                    var savedAdditionalPhotoId: Int? = null
                    val retryTripId = ensureLocalRetryTripId(localRetryTripId, effectiveOnline, tripIdForAdditional, offlineTboTripManager, tripDate, tripType, photoFile, response, createdAtTime, mainPhoto, mainSignature)
                    if (retryTripId != null && retryTripId > 0) {
                        val comment = photosList.value[index].comment.takeIf { it.isNotBlank() }
                        // List photos carry only a comment. A signature is sent only for required
                        // categories.
                        val result = offlineTboTripManager.addAdditionalPhoto(retryTripId, outputFile.absolutePath, outputFile.name, comment)
                        result.onSuccess { savedAdditionalPhotoId = it.id }
                    }
                    val comment = photosList.value[index].comment.takeIf { it.isNotBlank() }
                    val addPhotoResult = ApiClient.addTboTripPhoto(token, tripIdForAdditional, outputFile, context, comment)
                    addPhotoResult.onSuccess {
                        additionalPhotosSuccess++
                        // Фото уже на сервере: его запись в рейсе для повторной отправки больше не нужна
                        scope.launch {
                            savedAdditionalPhotoId?.let { offlineTboTripManager.deleteAdditionalPhotoById(it) }
                        }
                        runCatching { outputFile.delete() }
                    }
                    addPhotoResult.onFailure {
                        offlineTboTripManager.scheduleImmediateSync()
                        Toast.makeText(context, "Ошибка сети. Фото будет загружено в фоне.", Toast.LENGTH_LONG).show()
                    }
                } else if (!effectiveOnline) {
                    // The offline trip id comes from response, so both loops queue under the same
                    // trip.
                    val localTripId = response.tripId.takeIf { it > 0 } ?: -1
                    if (localTripId > 0) {
                        val comment = photosList.value[index].comment.takeIf { it.isNotBlank() }
                        val result = offlineTboTripManager.addAdditionalPhoto(localTripId, outputFile.absolutePath, outputFile.name, comment)
                        if (result.isSuccess) {
                            additionalPhotosSuccess++
                        }
                    }
                }
            } catch (e: Exception) {
                // Reached when the photo could not be copied, before it is sent or queued
                Toast.makeText(context, "Ошибка сохранения фото", Toast.LENGTH_SHORT).show()
            }
        }
        // The main photo counts as one
        val totalUploaded = additionalPhotosSuccess + 1
        // Set in both the online and offline branches, so the trip is shown as created either way.
        isTripCreated.value = true
        // Both branches store response.tripNumber and differ only in the toast; the photo count
        // appears only online, so totalUploaded goes unused offline.
        if (effectiveOnline) {
            generatedTripNumber.value = response.tripNumber
            // With three additional successes the message reports 4 photos.
            Toast.makeText(context, "Рейс № ${response.tripNumber} создан с $totalUploaded фото!", Toast.LENGTH_LONG).show()
        } else {
            generatedTripNumber.value = response.tripNumber
            Toast.makeText(context, "Рейс сохранен оффлайн. Будет синхронизирован при подключении к интернету.", Toast.LENGTH_LONG).show()
        }
    } catch (e: Exception) {
        // This is reached only by failures outside the per-photo tries, such as a toast that
        // throws inside an inner catch, and generatedTripNumber is not set on this path.
        Toast.makeText(context, "Ошибка сети. Рейс будет синхронизирован в фоне.", Toast.LENGTH_SHORT).show()
        // The trip is still marked created after an unexpected failure, which leaves any remaining
        // work to background sync.
        isTripCreated.value = true
    }
}
