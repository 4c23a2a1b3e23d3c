package com.belmevo.app.voice

/**
 * The polished replacement for a streaming voice insertion. [polishedDraft] is
 * the COMPLETE composer text the raw [insertedDraft] should become — rolling
 * draft prefix included — so a stale result can be matched against the current
 * composer text before it is applied.
 */
data class ComposerVoicePolished(
    val owner: StreamingVoiceOwner,
    val insertedDraft: String,
    val polishedDraft: String,
)
