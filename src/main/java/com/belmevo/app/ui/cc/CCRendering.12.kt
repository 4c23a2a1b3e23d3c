package com.belmevo.app.ui.cc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n
import org.json.JSONObject

private val Mono = FontFamily.Monospace
private val CodeSize = 12.5.sp

// ── Ask User Question + Tool Result ──────────────────────────────────────────

private fun parseAskQuestions(json: String): List<AQQuestion> {
    // Blank input, a missing "questions" array, or any parse failure all give an empty list.
    if (json.isBlank()) return emptyList()
    return try {
        val root = JSONObject(json.trim())
        val arr = root.optJSONArray("questions") ?: return emptyList()
        (0 until arr.length()).mapNotNull { i ->
            val q = arr.optJSONObject(i) ?: return@mapNotNull null
            // optString gives "" for a missing key, so a question with no text, or empty text, is
            // skipped.
            val text = q.optString("question").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val opts = q.optJSONArray("options")?.let { o ->
                (0 until o.length()).mapNotNull { j ->
                    val opt = o.optJSONObject(j) ?: return@mapNotNull null
                    // Only a missing "label" key drops an option; an empty label is still kept.
                    if (!opt.has("label")) return@mapNotNull null
                    AQOption(opt.optString("label"), opt.optString("description").ifEmpty { null }, opt.optString("preview").ifEmpty { null })
                }
            } ?: emptyList()
            // Header becomes null when empty, and multiSelect is false unless the JSON sets it.
            AQQuestion(text, q.optString("header").ifEmpty { null }, q.optBoolean("multiSelect", false), opts)
        }
    } catch (_: Exception) { emptyList() }
}

@Composable
private fun CCToolResultBlock(block: CCBlock) {
    // Keyed on block.id, so a different block starts collapsed again, while the same block keeps
    // its state when only its text changes.
    var expanded by remember(block.id) { mutableStateOf(false) }
    val lines = remember(block.text) { block.text.split("\n") }
    // Empty output never counts as collapsed, so it shows "(empty)" with no expand hint.
    val collapsed = !expanded && block.text.isNotEmpty()
    val displayLines = remember(collapsed, lines) { if (collapsed) capPreview(lines) else lines }

    // Diff coloring: auto-detect from the lines.
    val looksDiff = remember(lines) { looksLikeDiff(lines) }

    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 1.dp)) {
        ReadingText("⎿", color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
        Row(Modifier.weight(1f).padding(start = 7.dp)) {
            SelectionContainer(Modifier.weight(1f)) {
                when {
                    block.text.isEmpty() -> ReadingText("(empty)", color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
                    // Errors come before the diff check, so error output is always red and never
                    // diff-colored.
                    block.isError -> ReadingText(displayLines.joinToString("\n"), color = CCTerm.red, fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    looksDiff -> ReadingText(diffAnnotated(displayLines), fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                    else -> ReadingText(displayLines.joinToString("\n"), color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono,
                        maxLines = if (collapsed) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis)
                }
            }
            if (block.text.isNotEmpty()) {
                val hint = if (collapsed) (if (L10n.isZh()) "▸ 展开" else "▸ expand")
                           else (if (L10n.isZh()) "▾ 收起" else "▾ collapse")
                ReadingText(hint, color = CCTerm.blue, fontSize = 11.sp, fontFamily = Mono,
                    modifier = Modifier.padding(start = 6.dp).clickable { expanded = !expanded })
            }
        }
    }
}
