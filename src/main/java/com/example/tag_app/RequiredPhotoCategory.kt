/*
 * One required photo category; photo defaults to null, and comment and signature default to empty.
 */
package com.example.tag_app

data class RequiredPhotoCategory(
    val name: String,
    val displayName: String,
    val photo: PhotoWithComment? = null,
    val comment: String = "",
    val signature: String = ""
)
