package com.belmevo.app.ui.remote

/** Status and body of a size-bounded HTTP response. */
data class RemoteHttpPayload(
    val status: Int,
    val raw: String,
)
