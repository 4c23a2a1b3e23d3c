/*
 * Draws one table row as a lazy-list item, followed by a button labelled with the one-based row
 * number. Pressing it stores the row index in the shared focusRow state and sets compare to false.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp

import com.belmevo.app.util.L10n

private class TableReaderRowItem(
    private val items: List<List<TableField>>,
    private val document: CodexTableDocument,
    private val widths: List<Dp>,
    private val inline: (String) -> AnnotatedString,
    private val focusRow: MutableState<Int>,
    private val compare: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val row = index
        val fields = items[row]
        // Remembered per row, so the click lambda is rebuilt only when the row index changes.
        val openLabel: () -> Unit = remember(row) {
            {
    focusRow.value = row
    compare.value = false
}
        }
        // TableRow gets plain field texts and column widths as raw dp floats.
        TableRow(document, fields.map { it.text }, widths.map { it.value }, inline)
        TextButton(openLabel) {
            androidx.compose.material3.Text(L10n.codexTableReadRow(row + 1))
        }
    }
}
