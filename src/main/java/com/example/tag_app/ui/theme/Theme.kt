/*
 * Wraps all app content in MaterialTheme with its default colours, typography and shapes.
 */
package com.example.tag_app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun TagAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
