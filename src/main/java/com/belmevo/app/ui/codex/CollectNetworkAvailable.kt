/*
 * Feeds every emission of the network monitor's available flow to a RetryOnAvailableCollector.
 */
package com.belmevo.app.ui.codex

internal suspend fun CodexSessionViewModel.collectNetworkAvailable() { networkMonitor.available.collect(RetryOnAvailableCollector(this)) }
