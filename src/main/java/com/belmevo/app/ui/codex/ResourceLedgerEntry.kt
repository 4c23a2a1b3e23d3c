/*
 * One resource ledger entry: only kind is required, and each id defaults to null.
 */
package com.belmevo.app.ui.codex

data class ResourceLedgerEntry(
    val kind: String,
    val observationId: String? = null,
    val scopeThreadId: String? = null,
    val resourceId: String? = null
)
