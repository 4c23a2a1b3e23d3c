package com.belmevo.app.ui.remote

/** Where the computer's picture sits inside a video frame, in frame pixels. */
data class RemoteContentRect(
    val left: Double,
    val top: Double,
    val width: Double,
    val height: Double,
)
