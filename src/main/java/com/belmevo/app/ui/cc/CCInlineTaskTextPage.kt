/*
 * Draws one page of an agent's task text with its own spoken description, and builds the Chinese
 * or English strings that describe the task header and each text page. Each helper reads L10n.isZh
 * on every call, so the language follows the current setting.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

/** One page of an agent's task text; [rawCodeStyle] keeps it monospace as the agent wrote it. */
@Composable
internal fun CCInlineTaskTextPage(text: String, modifier: Modifier, rawCodeStyle: Boolean, contentDescription: String) {
    // One flag picks both the color and the font: raw text is monospace in the plain foreground,
    // prose uses the default font in the bright one.
    ReadingText(
        text,
        modifier.semantics { this.contentDescription = contentDescription },
        color = if (rawCodeStyle) CCTerm.fg else CCTerm.fgBright,
        fontSize = 12.sp,
        fontFamily = if (rawCodeStyle) FontFamily.Monospace else FontFamily.Default,
    )
}

internal fun taskHeaderStateDescription(expanded: Boolean): String =
    if (L10n.isZh) (if (expanded) "已展开" else "已收起") else (if (expanded) "Expanded" else "Collapsed")

internal fun taskHeaderContentDescription(expanded: Boolean): String =
    if (L10n.isZh) (if (expanded) "收起任务" else "展开任务") else (if (expanded) "Collapse task" else "Expand task")

/**
 * pageIndex counts from zero, so page 0 of 3 reads "part 1 of 3".
 */
internal fun taskTextPageContentDescription(pageIndex: Int, pageCount: Int): String =
    if (L10n.isZh) "任务文本第 ${pageIndex + 1}/$pageCount 段" else "Task text, part ${pageIndex + 1} of $pageCount"
