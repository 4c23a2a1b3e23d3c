/*
 * Draws one ManagedAgentTranscriptItem according to its role. A decoded image, if any, comes
 * first. Then comes the user's bubble with an optional delivery tick, the agent's name over its
 * markdown reply, a centred status line, or, for every other role, a foldable block. The text of
 * the foldable block comes from ManagedAgentTranscriptPreview for the current fold state. A
 * trailing ellipsis marks a row still streaming. Fold state is kept with rememberSaveable keyed by
 * controlScope and item id, so it survives recomposition and configuration changes.
 */
package com.belmevo.app.ui.chat

import android.graphics.BitmapFactory
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

/**
 * One transcript row of a managed agent (Pi, Kimi, the DeepSeek harness): the user's bubble, the
 * agent's markdown reply under [displayName], foldable thoughts and tool activity, or a status
 * line. Folding state is kept per [controlScope] and row.
 */
@Composable
internal fun ManagedAgentTranscriptRow(
    item: ManagedAgentTranscriptItem,
    displayName: String,
    controlScope: String,
) {
    // Keyed by the base64 string, so decoding runs again only when item.imageBase64 changes, not
    // on every recomposition. A null string yields no image.
    val image = remember(item.imageBase64) {
        item.imageBase64?.let { data ->
            runCatching {
                val bytes = Base64.decode(data, Base64.DEFAULT)
                // decodeByteArray returns null for bytes that are not a decodable image, which
                // likewise leaves the row without a picture.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
            }.getOrNull()
        }
    }
    // User rows align to the end, all other roles to the start.
    val isUser = item.role == ManagedAgentTranscriptRole.USER
    Column(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
    ) {
        // The image is capped at 240 by 240 dp and has no content description.
        image?.let { Image(it, contentDescription = null, modifier = Modifier.widthIn(max = 240.dp).heightIn(max = 240.dp)) }
        when {
            isUser -> {
                // An empty user text draws no bubble, but an image and the tick can still appear.
                if (item.text.isNotEmpty()) MessageBubble(raw = item.text, isOwn = true)
                // The tick is drawn under the bubble when targetDelivered is set.
                if (item.targetDelivered) Text("✓", fontSize = 11.sp, color = QuanemexColors.textTertiary)
            }
            item.role == ManagedAgentTranscriptRole.ASSISTANT -> {
                Text(displayName, fontSize = 11.sp, color = QuanemexColors.textTertiary)
                MarkdownContent(item.text)
            }
            item.role == ManagedAgentTranscriptRole.STATUS -> Text(
                item.text,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                fontSize = 12.sp,
                color = QuanemexColors.textTertiary,
            )
            else -> {
                // Keyed by controlScope as well as item.id, so rows with the same id in different
                // scopes fold independently.
                var expanded by rememberSaveable(controlScope, item.id) { mutableStateOf(false) }
                // The preview helper gets the current fold state and reports whether text is being
                // cut.
                val truncated = ManagedAgentTranscriptPreview.isTruncated(item, expanded)
                // The click is enabled only when text is cut or the block is already open. A short
                // entry is not clickable, and an open one can always be folded again.
                Column(Modifier.clickable(enabled = truncated || expanded) { expanded = !expanded }) {
                    if (item.title.isNotEmpty()) Text(item.title, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = QuanemexColors.textSecondary)
                    if (item.detail.isNotEmpty()) Text(item.detail, fontSize = 12.sp, color = QuanemexColors.textTertiary)
                    Text(ManagedAgentTranscriptPreview.text(item, expanded), fontSize = 13.sp, color = QuanemexColors.textSecondary)
                }
            }
        }
        // Shown for any role while the item is streaming.
        if (item.isStreaming) Text("…", color = QuanemexColors.textTertiary)
    }
}
