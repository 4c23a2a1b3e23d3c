/*
 * Holds a window id and optional start and end cursors, both null unless given.
 */
package com.belmevo.app.ui.codex

data class CodexWindowRef(
    val windowId: String,
    val startCursor: String? = null,
    val endCursor: String? = null,
)
