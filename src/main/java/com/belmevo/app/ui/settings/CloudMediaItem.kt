package com.belmevo.app.ui.settings

/** One file in the account's cloud media storage, as `/api/media/list` describes it. */
data class CloudMediaItem(
    val id: String,
    val url: String,
    val filename: String,
    val mimeType: String,
    val sizeBytes: Long,
    val instanceType: String,
    val expiresAt: String,
)
