package com.belmevo.app.ui.chat

/**
 * A null lower or upper means no key is set on that side.
 */
internal data class ChatPaperBounds(
    val selection: String,
    val lower: ChatPaperKey? = null,
    val upper: ChatPaperKey? = null,
    val frozen: Boolean = false,
    /** Set while a catch-up persists rows across a gap older than the paper's newest rows. */
    val cloudGapOlderReached: Boolean = false,
)
