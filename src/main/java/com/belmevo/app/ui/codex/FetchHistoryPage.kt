/*
 * Suspends while the view model loads a history page and returns its Boolean result unchanged.
 */
package com.belmevo.app.ui.codex

private suspend fun fetchHistoryPage(model: CodexSessionViewModel): Boolean = model.loadHistoryPage()
