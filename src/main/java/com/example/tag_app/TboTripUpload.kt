package com.example.tag_app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Создание рейса ТБО с основным фото.
 *
 * Основное фото копируется в постоянный файл и отправляется через `ApiClient.createTboTrip`.
 * При успехе в фоне сохраняются данные для повторной синхронизации доп. фото,
 * при ошибке показывается уведомление. Флаг `isUploading` сбрасывается в любом случае.
 */
internal class TboTripUpload(
    private val sessionManager: SessionManager,
    private val context: Context,
    private val isOffline: MutableState<Boolean>,
    private val requiredCategories: MutableState<List<RequiredPhotoCategory>>,
    private val photosList: MutableState<List<PhotoWithComment>>,
    private val tripDate: Long,
    private val tripType: String,
    private val isUploading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val offlineTboTripManager: OfflineTboTripManager,
    private val isTripCreated: MutableState<Boolean>,
    private val generatedTripNumber: MutableState<String?>
) {
    suspend fun run() {
        try {
            val token = sessionManager.getToken()
            if (token == null) {
                Toast.makeText(context, "Ошибка авторизации", Toast.LENGTH_SHORT).show()
                return
            }
            // Captured once so the API call and the Room record share the same timestamp.
            val createdAtTime = System.currentTimeMillis()
            val isOnline = NetworkUtils.isNetworkAvailable(context)
            isOffline.value = !isOnline

            // Находим первое фото из обязательных (для основного API)
            val requiredCategoryIndex = requiredCategories.value.indexOfFirst { it.photo != null }
            // The first required category with a photo wins. Otherwise photosList must be
            // non-empty, or first() throws and the catch below shows the network toast.
            val fromRequiredCategory = requiredCategoryIndex >= 0
            val firstPhoto =
                // A category's comment is typed on the category, not on its photo
                if (fromRequiredCategory) requiredCategories.value[requiredCategoryIndex].let { it.photo!!.copy(comment = it.comment) } else photosList.value.first()
            val firstSignature =
                if (fromRequiredCategory) requiredCategories.value[requiredCategoryIndex].signature else null

            // Для создания поездки используем первое фото
            val photoFile = run {
                val contentResolver = context.contentResolver
                // Определяем расширение файла на основе типа MIME
                val mimeType = contentResolver.getType(firstPhoto.uri)
                // A null or unlisted MIME type falls back to .jpg.
                val extension = when (mimeType) {
                    "image/jpeg" -> ".jpg"
                    "image/png" -> ".png"
                    "image/webp" -> ".webp"
                    "image/heic" -> ".heic"
                    "image/heif" -> ".heif"
                    else -> ".jpg" // По умолчанию jpg
                }

                val file = createPersistentTboFile(context, "tbo_photo_main", extension)

                // If the provider returns no stream, nothing is copied and the file is sent as
                // created.
                contentResolver.openInputStream(firstPhoto.uri)?.use { inputStream ->
                    FileOutputStream(file).use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                file
            }

            // Blank comments and signatures are sent as null.
            val photoComment = firstPhoto.comment.takeIf { it.isNotBlank() }
            val signature =
                firstSignature?.takeIf { it.isNotBlank() }

            val result = ApiClient.createTboTrip(
                token = token,
                tripDate = tripDate,
                tripType = tripType,
                photoFile = photoFile,
                context = context,
                createdAt = createdAtTime,
                comment = photoComment,
                signature = signature
            )

            result.fold(
                onSuccess = { response ->
                    // Определяем, офлайн ли рейс создан (на основе сигнала от сервера)
                    val isEffectivelyOnline = isOnline && !response.isOffline
                    isOffline.value = !isEffectivelyOnline
                    val tripIdForAdditional = response.tripId
                    val localRetryTripId = Ref.ObjectRef<Int?>()

                    // Остальные фото (обязательные категории и дополнительные) отправляются к рейсу
                    // или ставятся в очередь; основное фото уже ушло вместе с рейсом
                    scope.launch {
                        uploadTboPhotos(
                            requiredCategories, fromRequiredCategory, photosList, context,
                            isEffectivelyOnline, tripIdForAdditional, offlineTboTripManager, token,
                            response, isTripCreated, generatedTripNumber, scope, requiredCategoryIndex,
                            localRetryTripId, tripDate, tripType, photoFile, createdAtTime, firstPhoto,
                            firstSignature.orEmpty()
                        )
                    }
                },
                onFailure = { exception ->
                    Toast.makeText(
                        context,
                        "Ошибка сети. Рейс будет синхронизирован в фоне.",
                        Toast.LENGTH_LONG
                    ).show()
                }
            )
        } catch (e: Exception) {
            // Any exception, including the missing-photo case, ends here before the trip is
            // created or queued, so nothing will sync in the background.
            Toast.makeText(
                context,
                "Ошибка создания рейса: ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
        } finally {
            // This also runs on the early return when there is no token.
            isUploading.value = false
        }
    }

}

// Возвращает id рейса для повторной синхронизации доп. фото;
// для онлайн-рейса один раз сохраняет его в Room
internal suspend fun ensureLocalRetryTripId(
    localRetryTripId: Ref.ObjectRef<Int?>,
    isEffectivelyOnline: Boolean,
    tripIdForAdditional: Int,
    offlineTboTripManager: OfflineTboTripManager,
    tripDate: Long,
    tripType: String,
    photoFile: File,
    response: CreateTboTripResponse,
    createdAtTime: Long,
    firstPhoto: PhotoWithComment,
    firstSignature: String?
): Int? {
    // Caches the Room id. A failed save leaves it null, so a later call would try saving again.
    if (localRetryTripId.element != null) return localRetryTripId.element
    // An offline trip already has its retry id in the response. A non-positive id gives null, and
    // the extra photo is not saved.
    if (!isEffectivelyOnline) {
        // Если рейс был создан офлайн, используем его как есть
        return tripIdForAdditional.takeIf { it > 0 }
    }
    val saveResult = offlineTboTripManager.saveTripForAdditionalSync(
        tripDate = tripDate,
        tripType = tripType,
        photoFilePath = photoFile.absolutePath,
        photoFileName = photoFile.name,
        serverTripId = response.tripId,
        serverTripNumber = response.tripNumber,
        deviceCreatedAt = createdAtTime,
        comment = firstPhoto.comment.takeIf { it.isNotBlank() },
        mainSignature = firstSignature?.takeIf { it.isNotBlank() }
    )
    if (saveResult.isSuccess) {
        // The isSuccess check means getOrThrow returns here and does not throw.
        localRetryTripId.element = saveResult.getOrThrow().id
    }
    return localRetryTripId.element
}

// Кнопка «Завершить»: создаёт рейс через TboTripUpload, его запуски идут в этой области
internal suspend fun SessionManager.createTrip(
    context: Context,
    requiredCategories: MutableState<List<RequiredPhotoCategory>>,
    photosList: MutableState<List<PhotoWithComment>>,
    tripDate: Long,
    tripType: String,
    isOffline: MutableState<Boolean>,
    offlineTboTripManager: OfflineTboTripManager,
    isTripCreated: MutableState<Boolean>,
    generatedTripNumber: MutableState<String?>,
    isUploading: MutableState<Boolean>
) = coroutineScope {
    TboTripUpload(
        this@createTrip, context, isOffline, requiredCategories, photosList, tripDate, tripType,
        isUploading, this, offlineTboTripManager, isTripCreated, generatedTripNumber
    ).run()
}
