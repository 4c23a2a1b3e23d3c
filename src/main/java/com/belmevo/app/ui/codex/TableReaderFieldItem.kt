/*
 * Draws one table field as a lazy-list item: a small dim caption naming the header column or the
 * row and column, then the field's text in a selectable block. Caption strings come from L10n, and
 * both the caption's header text and the body pass through the inline formatter.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.util.L10n

private class TableReaderFieldItem(
    private val items: List<TableField>,
    private val inline: (String) -> AnnotatedString,
    private val document: CodexTableDocument,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val field = items[index]
        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier
                    .fillMaxWidth()
                    .padding(
                        top = if (field.column == 0 && field.part == 0) {
                            20.dp
                        } else {
                            8.dp
                        },
                        bottom = 12.dp,
                    ),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start,
        ) {
            androidx.compose.material3.Text(
                text = if (field.row < 0) {
                    // A negative row marks a header caption; numbers are shown one-based, so
                    // column 2 reads as 3.
                    L10n.codexTableHeader(field.column + 1, field.part > 0)
                } else {
                    // Data captions name the column by its header cell, run through preview and
                    // inline, keeping only the plain text.
                    L10n.codexTableField(field.row + 1, inline(CodexTableDocument.preview(tableHeader(document, field.column))).text, field.part > 0)
                },
                color = CodexTUITheme.dim,
                fontSize = 12.sp,
            )
            androidx.compose.foundation.text.selection.SelectionContainer {
                // All three <br> spellings become newlines before formatting.
                androidx.compose.material3.Text(
                    modifier = androidx.compose.ui.Modifier.fillMaxWidth().padding(top = 6.dp),
                    color = CodexTUITheme.fg,
                    text = inline(
                    field.text
                    .replace("<br>", "\n")
                    .replace("<br/>", "\n")
                    .replace("<br />", "\n")),
                    fontSize = 14.5.sp,
                    lineHeight = 21.sp,
                )
            }
        }
    }
}
