/*
 * Per-run record of history-open outcomes that CodexHistoryOpenPolicy.record updates and status
 * reads.
 */
package com.belmevo.app.ui.codex

data class CodexHistoryOpenState(
    val lastFailure: CodexHistoryFailure? = null,
    val consecutiveMisses: Int = 0,
    val succeededEmpty: Boolean = false,
    val keyRecoveryAttempted: Boolean = false,
    val sourceMissing: Boolean = false,
)
