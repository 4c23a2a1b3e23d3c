package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.util.L10n

private val Mono = FontFamily.Monospace

private val CodeSize = 12.5.sp

/** Monospace code block: raised surface, language badge, a Copy action, and
 *  horizontal scrolling so long lines never wrap. The code text is selectable. */
@Composable
private fun CCCodeBlock(code: String, language: String?) {
    val clipboard = LocalClipboardManager.current
    // Keyed on code, so the label returns to Copy when the block shows different text; otherwise
    // it stays "copied" with no timeout.
    var copied by remember(code) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(CCTerm.bgRaise)
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null language gives an empty badge, and SpaceBetween still pins Copy to the right
            // edge.
            ReadingText(language?.lowercase() ?: "", color = CCTerm.dim,
                fontSize = 11.sp, fontWeight = FontWeight.Medium, fontFamily = Mono)
            ReadingText(if (copied) L10n.ccCopied2 else L10n.commonCopy,
                color = CCTerm.blue, fontSize = 11.sp, fontWeight = FontWeight.Medium,
                fontFamily = Mono,
                modifier = Modifier.clickable {
                    clipboard.setText(AnnotatedString(code))
                    copied = true
                })
        }
        // Only the code is selectable, so a selection never picks up the badge or the Copy label.
        SelectionContainer {
            // Inside horizontalScroll the text is measured with unbounded width, so long lines
            // scroll instead of wrapping.
            Box(modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                // Only leading and trailing newlines are stripped, so the first line's indentation
                // survives. The clipboard still gets the untrimmed code.
                ReadingText(code.trim('\n'), color = CCTerm.fgBright,
                    fontSize = CodeSize, fontFamily = Mono,
                    modifier = Modifier.padding(top = 4.dp))
            }
        }
    }
}
