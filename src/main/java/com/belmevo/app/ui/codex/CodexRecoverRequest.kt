/*
 * Carries a projection epoch and the revision number to recover after.
 */
package com.belmevo.app.ui.codex

data class CodexRecoverRequest(
    val projectionEpoch: String,
    val afterRevision: Int,
)
