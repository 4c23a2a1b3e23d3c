package com.belmevo.app.ui.chat

/** Decides whether an incoming user message should be painted. */
object ChatExternalUserMessagePolicy {
    /**
     * Only the last row with role "user" counts; null when there is none.
     */
    fun latestUserContent(messages: List<Pair<String, String>>): String? =
        messages.lastOrNull { it.first == "user" }?.second

    fun shouldPaint(incomingText: String, latestUserContent: String?): Boolean {
        val trimmed = incomingText.trim()
        // Blank text, or text matching that row after trimming, is not painted.
        return trimmed.isNotEmpty() && latestUserContent?.trim().orEmpty() != trimmed
    }
}
