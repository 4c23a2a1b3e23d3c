package com.belmevo.app.ui.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belmevo.app.util.L10n

/** Shape of the user's own bubbles: rounded, with a tight corner pointing at the sender. */
val quanemexUserBubbleShape = RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)

/** Fill of the user's own bubbles. */
val quanemexUserBubbleFill = Color(0xFFE9EEF9)

/**
 * What a long press on a bubble offers: copy is always there, quote when [onQuote] is set, delete
 * when [canDelete] and [onDelete] allow it.
 */
data class MessageActions(
    val messageId: String,
    val speakableText: String,
    val canDelete: Boolean,
    val onQuote: ((String) -> Unit)? = null,
    val onDelete: ((String) -> Unit)? = null,
)

/**
 * One chat bubble. The user's own text sits in a filled bubble; agent replies are rendered as
 * markdown without a bubble.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MessageBubble(
    raw: String,
    isOwn: Boolean,
    actions: MessageActions? = null,
) {
    var menuOpen by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    Box(
        Modifier.combinedClickable(
            enabled = actions != null,
            onClick = {},
            onLongClick = { menuOpen = true },
        ),
    ) {
        if (isOwn) {
            Text(
                raw,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .clip(quanemexUserBubbleShape)
                    .background(quanemexUserBubbleFill)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color(0xFF1F2329),
                fontSize = 16.sp,
            )
        } else {
            MarkdownContent(raw)
        }
        if (actions != null) {
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(text = { Text(L10n.chatCopy) }, onClick = {
                    menuOpen = false
                    clipboard.setText(AnnotatedString(actions.speakableText))
                })
                actions.onQuote?.let { quote ->
                    DropdownMenuItem(text = { Text(L10n.chatActionQuote) }, onClick = {
                        menuOpen = false
                        quote(actions.speakableText)
                    })
                }
                val delete = actions.onDelete
                if (actions.canDelete && delete != null) {
                    DropdownMenuItem(text = { Text(L10n.delete) }, onClick = {
                        menuOpen = false
                        delete(actions.messageId)
                    })
                }
            }
        }
    }
}

/** An image loaded from [url], cropped to the bounds [modifier] gives it. */
@Composable
fun RemoteImage(url: String, modifier: Modifier = Modifier) {
    AsyncImage(model = url, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}

/** Full-screen preview of [imageUrl]; the same viewer agent images open in. */
@Composable
fun FullscreenImageViewer(imageUrl: String, onDismiss: () -> Unit) {
    AgentFullScreenImage(imageUrl, onDismiss = onDismiss)
}

/** A byte count in the largest whole unit, e.g. 1536 gives "1.5 KB"; empty for a negative size. */
fun formatFileSize(bytes: Long): String = when {
    bytes < 0 -> ""
    bytes < 1024 -> "$bytes B"
    bytes < 1024 * 1024 -> String.format(java.util.Locale.ROOT, "%.1f KB", bytes / 1024.0)
    bytes < 1024L * 1024 * 1024 -> String.format(java.util.Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
    else -> String.format(java.util.Locale.ROOT, "%.1f GB", bytes / (1024.0 * 1024 * 1024))
}
