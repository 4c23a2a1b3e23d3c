/*
 * Decides which separator values stay pinned to message ids after the first message changes, using
 * state stored by the previous record call. pins only reads that state, so record must follow each
 * pass to store the shown values, pins and first id.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

/**
 * Remembers separator values shown for messages so they stay attached when the first
 * message of the list changes.
 */
internal class PaperSeparatorMemory {
    private var first: String? = null
    private var shownBefore: Map<String, Long?> = emptyMap()
    private var pinned: Map<String, Long?> = emptyMap()

    internal fun pins(messages: List<ChatMessage>): Map<String, Long?> {
        // An empty list, or no recorded first id yet, gives no pins.
        val currentFirst = messages.firstOrNull()?.messageId ?: return emptyMap()
        val key = first ?: return emptyMap()
        val firstStillPresent = currentFirst == key
        if (firstStillPresent) return pinned
        val ids = messages.mapTo(HashSet(messages.size)) { it.messageId }
        val kept = pinned.filterKeys { it in ids }.toMutableMap()
        // If the old first message is still listed (for example, older messages were prepended),
        // it keeps its shown separator. Otherwise the new first message keeps its own. Pins for
        // ids that are gone are dropped.
        if (key in ids && key in shownBefore) {
            kept[key] = shownBefore[key]
            return kept
        }
        if (currentFirst in shownBefore) {
            kept[currentFirst] = shownBefore[currentFirst]
            return kept
        }
        // When neither message was shown before, every pin is discarded.
        return emptyMap()
    }

    internal fun record(shown: Map<String, Long?>, pins: Map<String, Long?>, firstId: String?) {
        shownBefore = shown
        pinned = pins
        first = firstId
    }
}
