/*
 * Uses the overlay's text when it is non-null, else the given text.
 */
package com.belmevo.app.ui.chat

internal val streamingText: suspend (String, ChatViewModel.CloudHistoryOverlay?) -> String =
    { text, overlay -> overlay?.text ?: text }
