/*
 * Uses the overlay's thinkingActive when it is non-null, else active.
 */
package com.belmevo.app.ui.chat

internal val thinkingActive: suspend (Boolean, ChatViewModel.CloudHistoryOverlay?) -> Boolean =
    { active, overlay -> overlay?.thinkingActive ?: active }
