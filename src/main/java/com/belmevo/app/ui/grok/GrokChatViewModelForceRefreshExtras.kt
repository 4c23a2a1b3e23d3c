/*
 * Runs refreshNow, then passes true to refreshUsageIfNeeded to force a usage refresh.
 */
package com.belmevo.app.ui.grok

internal suspend fun GrokChatViewModel.forceRefreshExtras() {
    refreshNow()
    refreshUsageIfNeeded(true)
}
