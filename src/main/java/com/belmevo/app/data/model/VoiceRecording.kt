/*
 * Defines a Room table row for one recorded voice clip, holding its audio file path, transcript,
 * send state and retry counters.
 */
package com.belmevo.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Defaults are evaluated on each construction, so a new row gets a fresh random UUID key and the
 * current time in milliseconds unless the caller passes them.
 */
@Entity(tableName = "voice_recordings")
data class VoiceRecording(
    @PrimaryKey val id: String = UUID.randomUUID().toString(),
    val audioPath: String,
    val transcript: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val durationMs: Long = 0,
    val sendStatus: String = "unsent",
    val connectionMode: String = "cloud",
    val linkedMessageId: String? = null,
    val sttSource: String = "whisper",
    val transcriptionError: String? = null,
    val isTranscribing: Boolean = true,
    val targetSessionKey: String? = null,
    val firstFailedAt: Long? = null,
    val retryCount: Int = 0,
    val ccAutoRetryEligible: Boolean? = true,
    val sendContextJson: String? = null
)
