package com.example.tag_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState

suspend fun loadTaskPhotos(
    isLoadingPhoto: MutableState<Boolean>,
    idsToLoad: Set<Int>,
    loadedPhotoIds: MutableState<Set<Int>>,
    token: String,
    context: Context,
    photoBitmaps: MutableState<List<Bitmap>>
) {
    try {
        isLoadingPhoto.value = true
        idsToLoad.forEach { pid ->
            if (pid in loadedPhotoIds.value) return@forEach
            val result = ApiClient.getPhoto(token, pid, context)
            if (result.isSuccess) {
                val bytes = result.getOrThrow()
                try {
                    // Bytes that are not an image decode to null: nothing is added and the id is
                    // not marked, as for a failed fetch.
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@forEach
                    photoBitmaps.value = photoBitmaps.value + bmp
                    // The id is marked loaded only after the bitmap is added, so failed fetches
                    // are retried on the next call.
                    loadedPhotoIds.value = loadedPhotoIds.value + pid
                } catch (_: Exception) { }
            }
        }
    } catch (e: Exception) {
    } finally {
        isLoadingPhoto.value = false
    }
}
