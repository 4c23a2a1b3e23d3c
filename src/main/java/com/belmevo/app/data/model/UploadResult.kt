/*
 * Holds the outcome of one upload: its URL, media type, file name, size and status flags.
 */
package com.belmevo.app.data.model

data class UploadResult(
    val url: String,
    val mediaType: String,
    val filename: String,
    val size: Long = 0,
    val degraded: Boolean = false,
    val id: String? = null,
    val encrypted: Boolean = false
)
