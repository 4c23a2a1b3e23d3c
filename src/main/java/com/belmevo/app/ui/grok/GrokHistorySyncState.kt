/*
 * Sync status of history as five cases; only Verified carries data, an epoch string and an integer
 * revision.
 */
package com.belmevo.app.ui.grok

sealed class GrokHistorySyncState {
    data object Unknown : GrokHistorySyncState()
    data object Loading : GrokHistorySyncState()
    data class Verified(
        val epoch: String,
        val revision: Int,
    ) : GrokHistorySyncState()
    data object Partial : GrokHistorySyncState()
    data object Failed : GrokHistorySyncState()

    /**
     * True for any Verified instance, whatever its epoch or revision, and false for the other four
     * cases.
     */
    val isVerified: Boolean
        get() = this is Verified
}
