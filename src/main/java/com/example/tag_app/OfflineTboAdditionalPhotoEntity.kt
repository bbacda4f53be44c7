/*
 * Room table of extra photos attached to an offline TBO trip; each row points at its trip through
 * tripId, and deleting that trip deletes its rows.
 */
package com.example.tag_app

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "offline_tbo_additional_photos",
    foreignKeys = [
        ForeignKey(
            entity = OfflineTboTripEntity::class,
            parentColumns = ["id"],
            childColumns = ["tripId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("tripId")]
)
/**
 * An id of 0 lets Room generate the key on insert, and createdAt takes the current millisecond
 * time when the object is built.
 */
data class OfflineTboAdditionalPhotoEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Int = 0,
    val tripId: Int,
    val photoFilePath: String,
    val photoFileName: String,
    val comment: String? = null,
    val signature: String? = null,
    val createdAt: Long = System.currentTimeMillis()
)
