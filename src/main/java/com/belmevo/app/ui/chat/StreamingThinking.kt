/*
 * Uses the overlay's thinking when it is non-null, else the given thinking.
 */
package com.belmevo.app.ui.chat

internal val streamingThinking: suspend (String, ChatViewModel.CloudHistoryOverlay?) -> String =
    { thinking, overlay -> overlay?.thinking ?: thinking }
