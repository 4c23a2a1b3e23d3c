/*
 * Suspending wrapper that hands earlier-history prefetching to the session view model.
 */
package com.belmevo.app.ui.codex

private suspend fun prefetchEarlierHistory(model: CodexSessionViewModel) = model.prefetchEarlier()
