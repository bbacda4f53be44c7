/*
 * Declares the Room database over four offline entity tables and hands out one shared instance
 * built from the application context. Because of the destructive migration fallback, changing the
 * version without a migration drops the stored rows.
 */
package com.example.tag_app

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        OfflinePhotoEntity::class,
        OfflineTaskEntity::class,
        OfflineTboTripEntity::class,
        OfflineTboAdditionalPhotoEntity::class
    ],
    version = 9,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun photoDao(): PhotoDao
    abstract fun taskDao(): TaskDao
    abstract fun tboTripDao(): TboTripDao

    companion object {
        @Volatile
        private var INSTANCE: AppDatabase? = null

        fun getDatabase(context: Context): AppDatabase {
            // The volatile field lets callers skip the lock once the instance is set. The lock
            // keeps two threads from building separate databases.
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a waiting caller gets the first one's instance
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "tag_app_database"
                )
                    .fallbackToDestructiveMigration()
                    .allowMainThreadQueries()
                    .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
                    .build()
                INSTANCE = instance
                instance
            }
        }
    }
}
