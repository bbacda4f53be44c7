/*
 * Uploads each local photo file of a task that still exists and appends each returned photo id to
 * the shared list. Once the loop ends, it drops the sent paths from the pending list. Paths that
 * fail stay pending, and a toast says the photo is kept locally.
 */
package com.example.tag_app

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CancellationException

suspend fun uploadTaskPhotos(
    localPhotoPaths: MutableState<List<String>>,
    token: String,
    context: Context,
    task: TaskItem,
    isUploadingPhoto: MutableState<Boolean>,
    uploadedPhotoIds: MutableState<List<Int>>,

) {
    val savedPaths = mutableListOf<String>()
    try {
        // Iterates over a snapshot, so changes to the state during the loop do not change which
        // paths are tried; paths whose file is missing are skipped and stay pending.
        localPhotoPaths.value.toList().forEach { path ->
            val file = File(path)
            if (file.exists()) {
                val result = ApiClient.uploadPhoto(
                    token,
                    file,
                    context,
                    System.currentTimeMillis(),
                    task.id
                )
                if (result.isSuccess) {
                    val response = result.getOrThrow()
                    uploadedPhotoIds.value = uploadedPhotoIds.value + response.photo_id
                    savedPaths.add(path)
                    Toast.makeText(context, "Фото загружено", Toast.LENGTH_SHORT).show()
                }
                // A Result holds either a value or an exception, so each existing file shows
                // exactly one of the two toasts.
                if (result.exceptionOrNull() != null) {
                    Toast.makeText(context, "Фото сохранено локально. Будет загружено при появлении интернета.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so the coroutine stops; the finally block still prunes uploaded paths.
        throw e
    } catch (e: Exception) {
        Toast.makeText(context, "Фото сохранено локально. Будет загружено при появлении интернета.", Toast.LENGTH_SHORT).show()
    } finally {
        // Only uploaded paths are removed, also when the loop is interrupted; failed ones stay for
        // a later attempt.
        if (savedPaths.isNotEmpty()) {
            localPhotoPaths.value = localPhotoPaths.value.filter { it !in savedPaths }
        }
        // The flag is cleared here but never set in this function.
        isUploadingPhoto.value = false
    }
}
