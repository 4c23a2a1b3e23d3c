package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material3.Divider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.components.InlineMathContext

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp

// MARK: - Prose content

@Composable
fun CCProse(
    blocks: List<Block>,
    streaming: Boolean,
    math: InlineMathContext,
    inlineContent: Map<String, InlineTextContent>,
    plainFallback: Boolean
) {
    Column(Modifier.fillMaxWidth()) {
        blocks.forEachIndexed { index, block ->
            // The streaming cursor is drawn only after the last block.
            val isLast = streaming && index == blocks.lastIndex
            // Only paragraphs and list items append the cursor. If the last block is a heading,
            // quote, table or math, no cursor is drawn while streaming.
            when (block) {
                is Block.Para -> {
                    ReadingText(
                        text = AnnotatedString.Builder(inline(block.content, math)).apply {
                            if (isLast) append(cursorSpan())
                        }.toAnnotatedString(),
                        color = CCTerm.fgBright,
                        fontSize = BodySize,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.Heading -> {
                    ReadingText(
                        text = inline(block.content, math),
                        modifier = Modifier.padding(top = if (block.level <= 2) 8.dp else 4.dp, bottom = 2.dp),
                        color = CCTerm.fgBright,
                        fontSize = BodySize,
                        fontWeight = if (block.level <= 2) FontWeight.Bold else FontWeight.SemiBold,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.ListItem -> {
                    Row(Modifier.padding(top = 1.dp)) {
                        val prefix = if (block.ordered) "${block.marker}." else "•"
                        val body = AnnotatedString.Builder(inline(block.content, math)).apply {
                            if (isLast) append(cursorSpan())
                        }.toAnnotatedString()
                        ReadingText(prefix, color = CCTerm.fgBright, fontSize = BodySize, fontFamily = Mono)
                        ReadingText(
                            text = body,
                            modifier = Modifier.padding(start = 6.dp),
                            color = CCTerm.fgBright,
                            fontSize = BodySize,
                            fontFamily = Mono,
                            inlineContent = inlineContent
                        )
                    }
                }
                is Block.Quote -> {
                    ReadingText(
                        text = inline(block.content, math),
                        modifier = Modifier.padding(start = 12.dp, top = 2.dp, bottom = 2.dp),
                        color = CCTerm.dim,
                        fontSize = BodySize,
                        fontStyle = FontStyle.Italic,
                        fontFamily = Mono,
                        inlineContent = inlineContent
                    )
                }
                is Block.Table -> CCTable(block.rows)
                is Block.Math -> CCDisplayMath(block.latex, plainFallback)
            }
        }
    }
}

/**
 * This flattens blocks to plain text. Every heading level gets a single "# ", and table cells are
 * joined by two spaces.
 */
private fun blocksFallback(blocks: List<Block>): String =
    blocks.joinToString("\n") { b ->
        when (b) {
            is Block.Para -> b.content
            is Block.Heading -> "# " + b.content
            is Block.ListItem -> (if (b.ordered) "${b.marker}. " else "• ") + b.content
            is Block.Quote -> "> " + b.content
            is Block.Table -> b.rows.joinToString("\n") { it.joinToString("  ") }
            is Block.Math -> b.latex
        }
    }

// MARK: - Table

@Composable
private fun CCTable(rows: List<List<String>>) {
    if (rows.isEmpty()) return
    // Column count comes from the widest row. maxOf throws on an empty list, so the early return
    // above must stay ahead of it.
    val cols = rows.maxOf { it.size }
    val shape = RoundedCornerShape(4.dp)
    Column(
        Modifier
            .padding(vertical = 2.dp)
            .clip(shape)
            .border(0.5.dp, CCTerm.border, shape)
    ) {
        rows.forEachIndexed { r, cells ->
            val bg = if (r == 0) CCTerm.panel2 else {
                // Row 0 is the header. Body rows alternate from there: odd rows are transparent
                // and even rows get a faint tint, so rows 1, 3, 5 stay clear.
                if (r % 2 == 1) Color.Transparent else CCTerm.fg.copy(alpha = 0.025f)
            }
            Row(Modifier.fillMaxWidth().background(bg)) {
                for (c in 0 until cols) {
                    // Short rows are padded with empty cells so every row has the same number of
                    // equal-weight columns and they line up.
                    val text = cells.getOrNull(c) ?: ""
                    Text(
                        text = text,
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = if (r == 0) CCTerm.dim else CCTerm.fgBright,
                        fontSize = 11.sp,
                        fontWeight = if (r == 0) FontWeight.SemiBold else FontWeight.Normal,
                        fontFamily = Mono
                    )
                }
            }
            // A divider follows every row but the last, plus the header even when it is the only
            // row. Three rows get dividers after rows 0 and 1; a lone header row still gets one.
            if (r < rows.lastIndex || r == 0) {
                Divider(color = CCTerm.borderSoft, thickness = 0.5.dp)
            }
        }
    }
}
