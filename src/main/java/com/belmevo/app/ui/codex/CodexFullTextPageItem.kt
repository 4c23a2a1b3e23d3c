/*
 * Renders one page from a list of strings as selectable text, so a caller can pass it as the
 * content for each index in a lazy list.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText

// Full-text pane virtualization: compose only visible pages.

private val MonoSize = 12.sp
private val BodySize = 13.sp

private class CodexFullTextPageItem(
    private val items: List<String>,
    private val monospaced: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index is outside 0 until items.size, so the item count given
        // to the list must match items.
        val page = items[index]
        // Each page gets its own container, so a selection stays within a single page.
        SelectionContainer {
            // One monospaced flag covers every page: true gives Monospace at 12 sp, and false
            // gives Default at 13 sp.
            ReadingText(
                text = page,
                modifier = Modifier.padding(horizontal = 12.dp),
                color = CodexTUITheme.fg,
                fontSize = if (monospaced) MonoSize else BodySize,
                fontFamily = if (monospaced) FontFamily.Monospace else FontFamily.Default,
            )
        }
    }
}
