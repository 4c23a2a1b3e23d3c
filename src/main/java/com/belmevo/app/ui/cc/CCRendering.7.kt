package com.belmevo.app.ui.cc

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace
private val CodeSize = 12.5.sp

/** Thinking block. While streaming the text is shown; afterwards the header toggles it. */
@Composable
private fun CCThinkingBlock(block: CCBlock) {
    // Keyed by block.id, so the flag starts collapsed for each new block and survives
    // recomposition and configuration changes for the same block.
    var expanded by rememberSaveable(block.id) { mutableStateOf(false) }
    // Toggling is off while streaming, since the body is forced visible then and a click would
    // change nothing on screen.
    val canToggle = !block.isStreaming
    Column(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        Row(
            Modifier.then(if (canToggle) Modifier.clickable { expanded = !expanded } else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PulsingAsterisk(animating = block.isStreaming, color = CCTerm.purple)
            val l = com.belmevo.app.util.L10n
            ReadingText(
                text = (if (block.isStreaming) l.ccThinkingActive else l.ccThinkingLabel) + "\u2026",
                modifier = Modifier.padding(start = 5.dp),
                color = CCTerm.dim, fontSize = CodeSize, fontStyle = FontStyle.Italic, fontFamily = Mono,
            )
            // The arrow appears only when the header can actually be clicked.
            if (canToggle) {
                ReadingText(
                    text = if (expanded) " ▾" else " ▸",
                    modifier = Modifier.padding(start = 5.dp),
                    color = CCTerm.dim, fontSize = 8.sp, fontFamily = Mono,
                )
            }
        }
        // While streaming, the body shows whatever expanded holds. Empty text draws nothing, so no
        // blank padded row appears.
        if ((expanded || block.isStreaming) && block.text.isNotEmpty()) {
            SelectionContainer {
                ReadingText(
                    text = block.text,
                    modifier = Modifier.padding(start = 16.dp, top = 4.dp),
                    color = CCTerm.dim, fontSize = CodeSize, fontStyle = FontStyle.Italic,
                    fontFamily = Mono,
                )
            }
        }
    }
}
