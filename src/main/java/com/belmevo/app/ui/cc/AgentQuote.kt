package com.belmevo.app.ui.cc

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n

/** A long press on [content] offers copying [text], and quoting it when [onQuote] is set. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AgentQuoteLongPressMenu(text: String, onQuote: ((String) -> Unit)?, content: @Composable () -> Unit) {
    var open by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Box(Modifier.combinedClickable(onClick = {}, onLongClick = { open = true })) {
        content()
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text(L10n.chatCopy) }, onClick = {
                open = false
                clipboard.setText(AnnotatedString(text))
            })
            onQuote?.let { quote ->
                DropdownMenuItem(text = { Text(L10n.chatActionQuote) }, onClick = {
                    open = false
                    quote(text)
                })
            }
        }
    }
}

/** The staged quote above a composer: an [accent] bar, the text in [muted], and a close mark. */
@Composable
fun AgentQuoteChip(text: String, accent: Color, muted: Color, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(3.dp).height(28.dp).background(accent))
        Text(
            text, Modifier.weight(1f).padding(horizontal = 8.dp), color = muted, fontSize = 12.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Text("×", Modifier.clickable(onClick = onDismiss).padding(6.dp), color = muted, fontSize = 16.sp)
    }
}
