/*
 * Holds an id and version, with no other fields.
 */
package com.belmevo.app.ui.codex

data class CodexEntityRemove(
    val id: String,
    val version: String,
)
