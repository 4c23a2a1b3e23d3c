/*
 * Settles pending outgoing messages against user_text transcript entries and returns the ids of
 * the pendings that were settled. The caller's consumed set records absolute floors already used,
 * so an entry is not matched again on later calls.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCEntry

internal object CodexPendingSettlement {
    data class Pending(
        val id: String,
        val text: String,
        val floor: Int?,
        val state: CodexDeliveryState,
    )

    fun match(
        start: Int,
        entries: List<CCEntry>,
        pending: List<Pending>,
        consumed: MutableSet<Int>,
    ): List<String> {
        /**
         * Working copy: a matched pending is removed so it settles at most one entry.
         */
        val availablePending = pending.toMutableList()
        val settled = mutableListOf<String>()
        entries.forEachIndexed { offset, entry ->
            val floor = start + offset
            if (entry.kind != "user_text" || floor in consumed) return@forEachIndexed
            // Only pendings with a known floor at or before this entry's floor can match it.
            val candidates = availablePending.filter { candidate ->
                candidate.floor != null && floor >= candidate.floor
            }
            val exact = candidates.firstOrNull { it.text == entry.text }
            val fallback = candidates.firstOrNull { candidate ->
                candidate.state in setOf(CodexDeliveryState.Confirming, CodexDeliveryState.Delivered)
            }
            // An exact text match wins; otherwise the first candidate that is Confirming or
            // Delivered is taken.
            val match = exact ?: fallback
            if (match != null) {
                consumed += floor
                availablePending.remove(match)
                settled += match.id
            }
        }
        return settled
    }
}
