/*
 * Keeps the signed-in worker's session and cached server JSON in two private SharedPreferences
 * files, AppSession and AppCache, and judges connectivity by when the last API call succeeded.
 * Login code stores the session, network code stamps each API success and stores raw JSON, and
 * screens read both back through getters that return null when nothing was stored. clearSession
 * removes the known keys from both files on logout. clearAllLocalData instead wipes the whole
 * cache file, the Room database and the on-disk temporary folders, but leaves the session.
 */
package com.example.tag_app

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.runBlocking
import java.io.File

class SessionManager(context: Context) {
    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("AppSession", Context.MODE_PRIVATE)
    
    private val cachePreferences: SharedPreferences =
        context.getSharedPreferences("AppCache", Context.MODE_PRIVATE)

    // --- Методы для работы с токеном и ID ---
    
    fun saveSession(token: String, workerName: String) {
        // apply updates the in-memory values at once and saves to disk in the background, so a
        // getter called right after already sees the new token.
        val editor = sharedPreferences.edit()
        editor.putString("worker_token", token)
        editor.putString("worker_name", workerName)
        editor.apply()
    }

    /**
     * This overload also stores worker_id, while the two-argument overload leaves any earlier
     * worker_id in place.
     */
    fun saveSession(token: String, workerName: String, workerId: String) {
        val editor = sharedPreferences.edit()
        editor.putString("worker_token", token)
        editor.putString("worker_name", workerName)
        editor.putString("worker_id", workerId)
        editor.apply()
    }

    fun getToken(): String? {
        return sharedPreferences.getString("worker_token", null)
    }

    fun getWorkerName(): String? {
        return sharedPreferences.getString("worker_name", null)
    }

    fun getWorkerId(): String? {
        return sharedPreferences.getString("worker_id", null)
    }

    fun isLoggedIn(): Boolean {
        // Only the token decides the result, so this can be true while the name and id are still
        // null.
        return getToken() != null
    }

    // --- Методы для кэширования данных ---

    fun cacheTasks(tasksJson: String) {
        val editor = cachePreferences.edit()
        editor.putString("cached_tasks", tasksJson)
        editor.apply()
    }

    fun getCachedTasks(): String? {
        return cachePreferences.getString("cached_tasks", null)
    }

    fun cacheProfile(profileJson: String) {
        val editor = cachePreferences.edit()
        editor.putString("cached_profile", profileJson)
        editor.apply()
    }

    fun getCachedProfile(): String? {
        return cachePreferences.getString("cached_profile", null)
    }

    fun cacheTboTrips(tripsJson: String) {
        val editor = cachePreferences.edit()
        editor.putString("cached_tbo_trips", tripsJson)
        editor.apply()
    }

    fun getCachedTboTrips(): String? {
        return cachePreferences.getString("cached_tbo_trips", null)
    }

    // --- Логика статуса сети ---

    fun updateLastApiSuccess() {
        val editor = sharedPreferences.edit()
        editor.putLong("last_api_success", System.currentTimeMillis())
        editor.apply()
    }

    fun getLastApiSuccess(): Long {
        // Returns 0 when nothing was ever stamped or after clearSession, which makes isOnline
        // false.
        return sharedPreferences.getLong("last_api_success", 0)
    }

    /**
     * Логика "Offline Proof": Если за последние 5 минут не было успешного запроса к API,
     * считаем приложение "Offline".
     */
    fun isOnline(): Boolean {
        val lastSuccess = getLastApiSuccess()
        // For example, a success 200000 ms ago gives 200000 < 300000, which is online, while
        // 300000 ms or more, or no stamp at all, is offline.
        val currentTime = System.currentTimeMillis()
        // 5 минут = 300000 мс
        return (currentTime - lastSuccess) < 300000 
    }

    fun clearSession() {
        val editor = sharedPreferences.edit()
        editor.remove("worker_token")
        editor.remove("worker_name")
        editor.remove("worker_id")
        // With the stamp removed, the app reads as offline until the next successful request.
        editor.remove("last_api_success")
        editor.apply()
        
        // Очищаем кэш при выходе
        val cacheEditor = cachePreferences.edit()
        cacheEditor.remove("cached_tasks")
        cacheEditor.remove("cached_profile")
        cacheEditor.remove("cached_tbo_trips")
        cacheEditor.apply()
    }

    /**
     * Полная очистка локальных данных
     */
    fun clearAllLocalData(context: Context) {
        // 1. Очищаем SharedPreferences кэша
        val cacheEditor = cachePreferences.edit()
        // clear removes every key in AppCache, not just the three cached ones, and AppSession with
        // the token is left untouched.
        cacheEditor.clear()
        cacheEditor.apply()

        // 2. Очищаем локальную БД Room
        runBlocking {
            try {
                // runBlocking holds the calling thread until the tables are emptied, and any
                // exception is dropped so the file cleanup below still runs.
                val db = AppDatabase.getDatabase(context)
                db.clearAllTables()
            } catch (e: Exception) {}
        }

        // 3. Очищаем содержимое временных папок (сами папки остаются)
        try {
            // A single try covers all three folders, so an exception in an earlier folder skips
            // the later ones.
            deleteContents(context.cacheDir)
            // Также чистим папки offline_photos и offline_tbo, если они есть
            val offlineMediaDir = File(context.filesDir, "offline_photos")
            deleteContents(offlineMediaDir)
            val tboDir = File(context.filesDir, "offline_tbo")
            deleteContents(tboDir)
        } catch (e: Exception) {}
    }

    // Рекурсивно удаляет всё содержимое папки, не удаляя её саму
    private fun deleteContents(dir: File) {
        if (!dir.exists()) {
            return
        }
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // deleted.
        val files = dir.listFiles()
        if (files != null) {
            for (file in files) {
                if (file.isDirectory) {
                    // Children are emptied first because File.delete does not remove a directory
                    // that still has entries.
                    deleteContents(file)
                }
                file.delete()
            }
        }
    }
}
