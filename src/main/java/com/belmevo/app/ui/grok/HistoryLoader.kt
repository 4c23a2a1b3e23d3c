/*
 * Runs the given page loader once and returns its Boolean result unchanged.
 */
package com.belmevo.app.ui.grok

private suspend fun loadHistory(loadHistoryPage: suspend () -> Boolean): Boolean = loadHistoryPage()
