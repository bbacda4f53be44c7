/*
 * Groups an extra photo with its comment and signature; all three default to null.
 */
package com.example.tag_app

data class TboAdditionalPhoto(
    val photo: String? = null,
    val comment: String? = null,
    val signature: String? = null
)
