package com.belmevo.app.ui.chat

/**
 * Holds a prompt that may be null, with a separate unknown flag.
 */
private data class Published(
    val prompt: QuanemexStickyPrompt?,
    val unknown: Boolean,
)
