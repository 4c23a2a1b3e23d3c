package com.belmevo.app.websocket

/**
 * Reference to a media attachment on the server.
 */
data class MediaAttachmentRef(
    val url: String,
    val mediaType: String,
    val filename: String,
    val width: Int? = null,
    val height: Int? = null,
)
