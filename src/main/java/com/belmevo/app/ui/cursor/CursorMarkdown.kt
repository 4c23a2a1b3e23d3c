/*
 * Renders assistant text as markdown through MarkdownContent, with the primary theme text colour,
 * sizes of 15sp and 21sp, and a fixed blue link colour.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.chat.MarkdownContent
import com.belmevo.app.ui.theme.QuanemexColors

@Composable
fun CursorAssistantMarkdown(text: String) {
    MarkdownContent(text, QuanemexColors.textPrimary, 15.sp, 21.sp, cursorLink)
}

private val cursorLink = Color(0xFF3B82F6)
