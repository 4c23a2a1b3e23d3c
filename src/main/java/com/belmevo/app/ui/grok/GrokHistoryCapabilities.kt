/*
 * Pairs two history feature flags; none turns both off.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryCapabilities(
    val historyMedia: Boolean,
    val sourceCursor: Boolean,
) {
    companion object {
        val none = GrokHistoryCapabilities(
            historyMedia = false,
            sourceCursor = false,
        )
    }
}
