/*
 * Visibility flag with an optional title and item id, both null by default.
 */
package com.belmevo.app.ui.codex

data class CodexWorkDisplay(
    val visible: Boolean,
    val title: String? = null,
    val itemId: String? = null,
)
