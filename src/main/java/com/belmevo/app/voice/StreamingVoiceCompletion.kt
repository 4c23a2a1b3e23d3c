package com.belmevo.app.voice

/** Finalized owner-scoped result of a streaming voice capture. */
data class StreamingVoiceCompletion(
    val owner: StreamingVoiceOwner,
    val sendOnRelease: Boolean,
    val transcript: String,
    val recoveredDraft: String,
    val failure: StreamingVoiceNotice? = null,
)
