package com.belmevo.app.ui.cc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace
private val BodySize = 13.sp

/**
 * Renders a collapsible inline agent block.
 *
 * The header shows the argument summary and a status line; expanding the block
 * shows the task text one page at a time in a selectable surface, with
 * previous/next controls.
 */
@Composable
private fun CCAgentInlineBlock(block: CCBlock) {
    var expanded by rememberSaveable(block.id) { mutableStateOf(false) }
    // Keyed on block.id so each block keeps its own page, and the page survives recreation of the
    // screen.
    var taskPage by rememberSaveable(block.id) { mutableStateOf(0) }
    // Falls back to the block text when no input JSON is present, so both the summary and the
    // pages always have a source.
    val json = block.inputJson ?: block.text
    // Keyed on json, so the summary and pages are rebuilt only when the input changes, not on
    // every recomposition.
    val summary = remember(json) { argSummary(json) }
    val taskPages = remember(json) { ccInlineTaskTextPages(json) }
    // Clamps a saved page that no longer fits, such as page 3 saved when the text now yields two
    // pages, which shows page index 1. taskPages must not be empty: an empty indices range makes
    // coerceIn throw.
    val selectedTaskPage = taskPage.coerceIn(taskPages.indices)
    // Only the running flag is read; every block that is not running shows the unavailable text.
    val status = when {
        block.isRunning -> if (L10n.isZh) "正在调用" else "Invoking"
        else -> if (L10n.isZh) "任务状态未同步" else "Task status unavailable"
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    // Expanded state is exposed through stateDescription and toggleableState, so
                    // accessibility services can read it, not only the chevron glyph.
                    stateDescription = taskHeaderStateDescription(expanded)
                    contentDescription = taskHeaderContentDescription(expanded)
                    toggleableState = if (expanded) ToggleableState.On else ToggleableState.Off
                }
                .clickable(
                    role = Role.Button,
                    onClick = { expanded = !expanded }
                )
                .padding(vertical = 3.dp),
            verticalAlignment = Alignment.Top
        ) {
            if (block.isRunning) {
                PulsingAsterisk(true, CCTerm.tan)
            } else {
                ReadingText(
                    text = "●",
                    color = CCTerm.tan,
                    fontSize = 11.sp
                )
            }
            ReadingText(
                text = buildAnnotatedString {
                    withStyle(SpanStyle(color = CCTerm.fgBright, fontWeight = FontWeight.Bold)) {
                        append("Agent")
                    }
                    withStyle(SpanStyle(color = CCTerm.dim)) {
                        append("($summary)")
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 7.dp),
                fontSize = BodySize,
                fontFamily = Mono,
                maxLines = if (expanded) 2 else 1,
                overflow = TextOverflow.Ellipsis
            )
            ReadingText(
                text = if (expanded) "⌄" else "›",
                modifier = Modifier.padding(start = 6.dp),
                color = CCTerm.dim
            )
        }
        ReadingText(
            text = "└ $status",
            modifier = Modifier.padding(start = 19.dp),
            color = CCTerm.dim,
            fontSize = 12.sp,
            fontFamily = Mono
        )
        if (expanded) {
            Column(
                modifier = Modifier.padding(start = 19.dp, top = 6.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                SelectionContainer {
                    CCInlineTaskTextPage(
                        text = taskPages[selectedTaskPage],
                        modifier = Modifier.fillMaxWidth(),
                        rawCodeStyle = true,
                        contentDescription = taskTextPageContentDescription(
                            pageIndex = selectedTaskPage,
                            pageCount = taskPages.size
                        )
                    )
                }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Each control appears only when its target page exists, so neither can move
                    // past either end.
                    if (selectedTaskPage > 0) {
                        ReadingText(
                            text = if (L10n.isZh) "上一段" else "Previous",
                            color = CCTerm.blue,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { taskPage = selectedTaskPage - 1 }
                                )
                                .padding(vertical = 8.dp)
                        )
                    }
                    if (selectedTaskPage + 1 < taskPages.size) {
                        ReadingText(
                            text = if (L10n.isZh) "下一段" else "Next",
                            color = CCTerm.blue,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clickable(
                                    role = Role.Button,
                                    onClick = { taskPage = selectedTaskPage + 1 }
                                )
                                .padding(vertical = 8.dp)
                        )
                    }
                }
            }
        }
    }
}
