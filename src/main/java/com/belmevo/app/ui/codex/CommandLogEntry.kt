/*
 * Pairs a kind string with a target map whose values may be null.
 */
package com.belmevo.app.ui.codex

data class CommandLogEntry(
    val kind: String,
    val target: Map<String, Any?>,
)
