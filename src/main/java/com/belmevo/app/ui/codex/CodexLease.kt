/*
 * Pairs a time-to-live in milliseconds with an evidence string.
 */
package com.belmevo.app.ui.codex

data class CodexLease(val ttlMs: Long, val evidence: String)
