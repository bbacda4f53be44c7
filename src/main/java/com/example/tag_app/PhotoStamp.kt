/*
 * Reads the image at a uri, draws the current local date and time near its lower-left corner and
 * writes it back as JPEG to the same uri, swallowing any exception.
 */
package com.example.tag_app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Водяной знак: дата и время съёмки пишутся на снимок по тому же uri
object PhotoStamp {
    fun stamp(context: Context, uri: Uri?) {
        if (uri == null) return
        try {
            val resolver = context.contentResolver
            val source = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return
            // A decoded bitmap may be immutable, so Canvas draws on a mutable ARGB_8888 copy.
            val bitmap = source.copy(Bitmap.Config.ARGB_8888, true)
            val text = SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault()).format(Date())
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.YELLOW
                // Text scales with width, so a 2000-pixel-wide photo gets 100-pixel text.
                textSize = bitmap.width / 20f
                setShadowLayer(3f, 1f, 1f, Color.BLACK)
            }
            // The baseline sits half a text size in from the left and up from the bottom, 50
            // pixels each in that example.
            Canvas(bitmap).drawText(text, paint.textSize / 2, bitmap.height - paint.textSize / 2, paint)
            // Mode "wt" truncates first, so the new JPEG at quality 95 replaces the old bytes.
            resolver.openOutputStream(uri, "wt")?.use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        } catch (e: Exception) {
            // Фото остаётся без отметки
        }
    }
}
