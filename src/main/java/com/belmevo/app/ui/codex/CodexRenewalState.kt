/*
 * Holds a failure count and the last failure time in ms, both zero by default.
 */
package com.belmevo.app.ui.codex

data class CodexRenewalState(
    val failures: Int = 0,
    val lastFailureAtMs: Long = 0L,
)
