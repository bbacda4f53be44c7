/*
 * Decodes a task's photos from local file paths into the shared bitmap list and records each
 * decoded path, so later calls skip paths already shown. The loading flag is cleared in the
 * finally block, also when an exception is swallowed.
 */
package com.example.tag_app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.MutableState

suspend fun loadLocalTaskPhotos(
    isLoadingPhoto: MutableState<Boolean>,
    localPhotoPaths: MutableState<List<String>>,
    loadedLocalPaths: MutableState<Set<String>>,
    photoBitmaps: MutableState<List<Bitmap>>
) {
    try {
    isLoadingPhoto.value = true
    localPhotoPaths.value.forEach { path ->
        if (path in loadedLocalPaths.value) return@forEach
        val bmp = BitmapFactory.decodeFile(path)
        // A path whose file does not decode stays unmarked, so a later call tries it again.
        if (bmp != null) {
            photoBitmaps.value = photoBitmaps.value + bmp
            loadedLocalPaths.value = loadedLocalPaths.value + path
        }
    }
} catch (e: Exception) {

} finally {
    isLoadingPhoto.value = false
}
}
