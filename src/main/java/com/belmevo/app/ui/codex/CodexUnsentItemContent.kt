/*
 * Draws the unsent new-session entry at the given index as a row, and reports that entry when the
 * row is clicked.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.CodexUnsentItemContent(
    index: Int,
    items: List<CodexUnsentNewSession>,
    onPickUnsent: (CodexUnsentNewSession) -> Unit,
) {
    val unsent = items[index]
    CodexUnsentNewSessionRow(unsent) { onPickUnsent(unsent) }
}
