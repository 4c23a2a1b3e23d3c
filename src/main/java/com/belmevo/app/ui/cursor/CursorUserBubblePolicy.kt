package com.belmevo.app.ui.cursor

object CursorUserBubblePolicy {

    fun showsBubble(text: String): Boolean = text.isNotEmpty()

    /** True when the incoming line should merge into the existing bubble (text and media kept on separate lines). */
    fun shouldAttach(
        existingText: String,
        existingHasMedia: Boolean,
        incomingText: String,
        incomingHasMedia: Boolean,
    ): Boolean {
        // Two lines that both have text never merge.
        if (existingText.isNotEmpty() && incomingText.isNotEmpty()) return false
        // A media-only line joins any bubble.
        if (incomingText.isEmpty() && incomingHasMedia) return true
        // Text joins only a bubble that holds media without text.
        if (existingText.isEmpty() && existingHasMedia && incomingText.isNotEmpty()) return true
        return false
    }
}
