/*
 * Reports whether the device has a connected network, using the older activeNetworkInfo call under
 * a deprecation suppression.
 */
package com.example.tag_app

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {
    // Есть ли у устройства подключённая сеть (по данным ConnectivityManager)
    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // A missing service or no active network both give false.
        return connectivityManager?.activeNetworkInfo?.isConnected == true
    }
}
