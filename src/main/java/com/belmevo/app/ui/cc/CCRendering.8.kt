package com.belmevo.app.ui.cc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp
private val CodeSize = 12.5.sp

@Composable
private fun CCToolUseBlock(block: CCBlock) {
    // Agent blocks have their own inline presentation.
    if (block.toolName == "Agent") {
        CCAgentInlineBlock(block)
        return
    }
    val name = block.toolName ?: "tool"
    // Recomputed when the input, text or name changes. inputJson wins over text when both are
    // present.
    val summary = remember(block.inputJson, block.text, name) {
        val src = block.inputJson ?: block.text
        if (name == "Workflow") com.belmevo.app.ui.cc.workflowSummary(src)
        else com.belmevo.app.ui.cc.argSummary(src)
    }
    // Example: name "Bash" (4 chars) with a 41-char one-line summary totals 45, which is over 44,
    // so the header can expand. A running block never expands.
    val isExpandable = ccToolHeaderExpandable(name, summary, block.isRunning)
    // Saved per block id so each block keeps its own expanded state.
    var expanded by rememberSaveable(block.id) {
        mutableStateOf(false)
    }
    // A saved expanded flag is ignored while the header is not expandable, so a block that starts
    // running again shows collapsed but reopens expanded once it can expand again.
    val showExpanded = isExpandable && expanded

    // The click handler and state description go on only expandable rows, so other headers are not
    // announced as buttons.
    val mod = if (isExpandable) {
        Modifier.semantics {
            stateDescription = if (expanded) {
                if (L10n.isZh()) "已展开" else "Expanded"
            } else {
                if (L10n.isZh()) "已收起" else "Collapsed"
            }
        }.clickable(role = Role.Button) { expanded = !expanded }
    } else Modifier

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(mod)
            .padding(vertical = 1.dp),
        verticalAlignment = Alignment.Top,
    ) {
        if (block.isRunning) {
            PulsingAsterisk(true, CCTerm.tan)
        } else {
            ReadingText(
                "●",
                modifier = Modifier.padding(top = 2.dp),
                color = CCTerm.tan,
                fontSize = 11.sp
            )
        }
        ReadingText(
            buildAnnotatedString {
                withStyle(SpanStyle(color = CCTerm.fgBright, fontSize = BodySize, fontWeight = FontWeight.Bold)) { append(name) }
                if (summary.isNotEmpty()) {
                    // Newlines become spaces when collapsed, so the single line shows as much of
                    // the summary as fits rather than stopping at the first line break.
                    val shown = if (showExpanded) summary else summary.replace('\n', ' ')
                    withStyle(SpanStyle(color = CCTerm.dim, fontSize = CodeSize)) { append("($shown)") }
                }
                if (block.isRunning) {
                    withStyle(SpanStyle(
                        color = CCTerm.tan, fontSize = CodeSize,
                        fontStyle = FontStyle.Italic
                    )) { append(" · ${L10n.ccRunningTag}") }
                }
            },
            modifier = Modifier
                .weight(1f)
                .padding(start = 7.dp),
            color = CCTerm.fgBright,
            fontFamily = Mono,
            maxLines = if (showExpanded) Int.MAX_VALUE else 1,
            overflow = TextOverflow.Ellipsis,
        )
        if (isExpandable) {
            ReadingText(
                if (expanded) "⌄" else "›",
                modifier = Modifier.padding(start = 6.dp),
                color = CCTerm.dim,
            )
        }
    }
}

// Only idle headers whose summary spans lines or is too long for one line can expand.
fun ccToolHeaderExpandable(name: String, summary: String, isRunning: Boolean): Boolean =
    !isRunning && (summary.contains('\n') || name.length + summary.length > 44)
