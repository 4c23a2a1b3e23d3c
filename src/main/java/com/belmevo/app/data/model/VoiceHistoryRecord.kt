/*
 * Carries one voice entry for display, with transcript, length in seconds and a preformatted time.
 */
package com.belmevo.app.data.model

data class VoiceHistoryRecord(
    val id: String,
    val transcript: String,
    val durationSeconds: Int,
    val formattedTimestamp: String,
)
