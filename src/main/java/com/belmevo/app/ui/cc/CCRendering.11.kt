package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// === shared constants ===

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp
private val CodeSize = 12.5.sp

// === block rendering ===

// === ASK-QUESTION BLOCK ===============
//
// A "Claude asked a question" label, then each question with its header, text
// and options listed vertically. Option previews stay collapsed until the
// "Show preview" toggle is used. A passive record line closes the card.

@Composable
private fun CCAskQuestionBlock(block: CCBlock) {
    // Preview visibility, reset whenever the block changes.
    var previewOpen by remember(block.id) { mutableStateOf(false) }
    val questions = remember(block.inputJson, block.text) {
        // When inputJson is null, the raw block text is parsed instead. Parsing runs again only
        // when either key changes.
        parseAskQuestions(block.inputJson ?: block.text)
    }
    // Null and empty previews both count as none. The toggle shows only when at least one option
    // has preview text.
    val anyPreview = remember(questions) { questions.any { q -> q.options.any { !it.preview.isNullOrEmpty() } } }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(CCTerm.bgRaise)
            .border(1.dp, CCTerm.dim.copy(alpha = 0.30f), RoundedCornerShape(8.dp))
            .padding(12.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // label zh: "Claude 提了一个选择题"
        ReadingText(
            text = if (L10n.isZh()) "Claude 提了一个选择题" else "Claude asked a question",
            color = CCTerm.tan, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold, fontFamily = Mono,
        )
        // If nothing parses and argSummary returns empty, the card shows only the label and the
        // footer.
        if (questions.isEmpty()) {
            // Unparsed fallback: show a compact args hint instead.
            val arg = argSummary(block.inputJson ?: block.text)
            if (arg.isNotEmpty()) ReadingText(text = arg, color = CCTerm.dim, fontSize = CodeSize, fontFamily = Mono)
        }
        questions.forEach { q ->
            // Header line, semibold + dim, with a multi-select marker appended
            // when the question allows picking more than one.
            Column(verticalArrangement = Arrangement.spacedBy(5.dp), horizontalAlignment = Alignment.Start) {
                // The multi-select marker is added only to the header, so a multi-select question
                // without a header shows no marker.
                if (!q.header.isNullOrEmpty()) {
                    ReadingText(
                        text = (if (q.multiSelect) "${q.header}  ·  " + (if (L10n.isZh()) "可多选" else "Select one or more") else q.header),
                        color = CCTerm.dim, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, fontFamily = Mono,
                    )
                }
                ReadingText(
                    text = q.question, color = CCTerm.fgBright, fontSize = BodySize, fontFamily = Mono,
                )
                // Options render as a vertical list, one row per option.
                q.options.forEach { opt ->
                    ReadingText(
                        text = "•  ${opt.label}", color = CCTerm.fg, fontSize = CodeSize, fontFamily = Mono,
                    )
                    if (!opt.description.isNullOrEmpty()) {
                        ReadingText(
                            text = opt.description, modifier = Modifier.padding(start = 16.dp),
                            color = CCTerm.dim, fontSize = 11.sp, fontFamily = Mono,
                        )
                    }
                    // One flag opens every preview in every question at once, and an option shows
                    // its preview only if the text is non-empty and that flag is on.
                    if (!opt.preview.isNullOrEmpty() && previewOpen) {
                        // Horizontal scroll keeps long monospace preview lines from wrapping. Each
                        // preview box has its own scroll position.
                        Box(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .background(QuanemexColors.surface)
                                .horizontalScroll(rememberScrollState()),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Only leading and trailing newlines are trimmed, so indentation and
                            // inner blank lines are kept.
                            ReadingText(
                                text = opt.preview.trim('\n'), modifier = Modifier.padding(8.dp),
                                color = CCTerm.fg, fontSize = 10.5.sp, fontFamily = Mono,
                            )
                        }
                    }
                }
            }
        }
        // Footer: preview toggle (only when any option carries a preview) + passive record line.
        if (anyPreview) {
            // The arrow and wording show the current state, so the text swaps on every tap.
            val ansLabel = if (previewOpen) "▾ " + (if (L10n.isZh()) "隐藏预览" else "Hide preview")
                else "▸ " + (if (L10n.isZh()) "显示预览" else "Show preview")
            ReadingText(text = ansLabel, modifier = Modifier.clickable { previewOpen = !previewOpen },
                color = CCTerm.cyan, fontSize = 11.5.sp, fontFamily = Mono)
        }
        // This record line always shows, whether or not anything parsed.
        ReadingText(
            text = if (L10n.isZh()) "选择题记录" else "Question asked",
            color = CCTerm.dim, fontSize = 11.sp, fontStyle = FontStyle.Italic, fontFamily = Mono,
        )
    }
}
