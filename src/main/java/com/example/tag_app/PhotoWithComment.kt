/*
 * Holds a selected photo's Uri, its optional decoded Bitmap, and its comment text.
 */
package com.example.tag_app

import android.graphics.Bitmap
import android.net.Uri

data class PhotoWithComment(
    val uri: Uri,
    val bitmap: Bitmap?,
    val comment: String
)
