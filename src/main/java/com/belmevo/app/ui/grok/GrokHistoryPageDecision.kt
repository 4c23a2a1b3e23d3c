/*
 * Bundles a history sync state with three boolean decision flags.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryPageDecision(
    val history: GrokHistorySyncState,
    val bodyVerified: Boolean,
    val startMedia: Boolean,
    val settlePending: Boolean,
)
