package com.belmevo.app.voice

/** A polish the composer wants done; present only when [ComposerVoicePolishPolicy.request] said so. */
internal data class ComposerVoicePolishRequest(
    val owner: StreamingVoiceOwner,
    val insertedDraft: String,
    val transcript: String,
)
