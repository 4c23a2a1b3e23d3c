package com.belmevo.app.voice

/** A streaming insertion whose polish is in flight. */
data class ComposerVoicePolishing(
    val owner: StreamingVoiceOwner,
    val insertedDraft: String,
)
