package com.belmevo.app.ui.remote

internal data class RemoteInputTarget(
    val sessionId: String,
    val presentationContext: String,
    val inputEpoch: Long,
)
