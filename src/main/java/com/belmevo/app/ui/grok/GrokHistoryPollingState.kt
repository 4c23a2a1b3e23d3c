/*
 * Four polling flags that default to false, so copy() can change one while keeping the rest.
 */
package com.belmevo.app.ui.grok

data class GrokHistoryPollingState(
    val recoveryPaused: Boolean = false,
    val watchRunning: Boolean = false,
    val catchUpRunning: Boolean = false,
    val degradeRunning: Boolean = false,
)
