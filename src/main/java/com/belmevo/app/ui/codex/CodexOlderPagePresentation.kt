/*
 * Decides where the cached window of older items starts, whether an older-page slot row appears
 * and in which state, and how to keep the scroll position while that slot sits above the list.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.ui.chat.AgentTranscriptScrollPosition

/**
 * Presentation-only rules for loading older Codex transcript items.
 */
object CodexOlderPagePresentation {
    fun recoverStartIndex(
        cachedStart: Int,
        cachedCount: Int,
        knownTotal: Int?,
    ): Int {
        // A positive cached start is kept. From zero, a partial non-empty cache of a known total
        // is taken as the newest tail: 30 cached of 100 gives start 70, while 100 of 100 stays 0.
        if (cachedStart > 0) return cachedStart
        if (knownTotal == null) return cachedStart.coerceAtLeast(0)
        return if (cachedCount > 0 && cachedCount < knownTotal) {
            knownTotal - cachedCount
        } else {
            cachedStart.coerceAtLeast(0)
        }
    }

    fun hasOlder(committedStart: Int): Boolean =
        committedStart > 0

    fun shouldShowSlot(
        hasOlder: Boolean,
        isLoadingOlder: Boolean,
    ): Boolean = hasOlder || isLoadingOlder

    fun slot(
        hasOlder: Boolean,
        isLoadingOlder: Boolean,
        failed: Boolean,
    ): Slot = when {
        // Loading wins over failure, and a failure shows only while older items remain.
        isLoadingOlder -> Slot.Loading
        failed && hasOlder -> Slot.Failed
        hasOlder -> Slot.Hint
        else -> Slot.Hidden
    }

    /**
     * prefixCount counts the slot row when it is shown, plus one more leading item that is always
     * present.
     */
    fun preservedVisibleIndex(
        firstVisible: Int,
        slotShown: Boolean,
    ): Int = AgentTranscriptScrollPosition.preservedVisibleIndex(
        firstVisible = firstVisible,
        prefixCount = (if (slotShown) 1 else 0) + 1,
    )

    enum class Slot {
        Hidden,
        Hint,
        Loading,
        Failed,
    }
}
