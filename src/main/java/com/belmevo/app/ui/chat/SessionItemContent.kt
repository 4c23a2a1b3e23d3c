/*
 * Draws one row of a lazy session list for a given index. It asks QuanemexChatSessionPolicy for
 * the display title and for whether the session may be deleted, and it marks the row whose key
 * equals activeSessionKey. Tapping the row hands the session straight to onSelect. Tapping the
 * trash icon only stores the session in sessionToDelete, so the actual deletion is left to
 * whatever reads that state.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Row content for one session in the session picker list: title and key,
 * a check mark for the active session and a delete action where allowed.
 */
internal class SessionItemContent(private val items: List<ChatGatewaySession>, private val attachmentTitles: Map<String, String>, private val activeSessionKey: String, private val onSelect: (ChatGatewaySession) -> Unit, private val sessionToDelete: MutableState<ChatGatewaySession?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = run {
        // The index must lie within items; an index outside it throws.
        val session = items[index]
        // A blank session.title falls back to displayName, so a title of "  " with displayName
        // "Work" passes "Work". The attachment title is looked up by key and is null when the map
        // has no entry.
        val rawTitle = QuanemexChatSessionPolicy.title(key = session.key, label = session.label, displayName = session.title.ifBlank { session.displayName }, attachmentTitle = attachmentTitles[session.key])
        // The match is an exact string comparison with activeSessionKey.
        val isActive = session.key == activeSessionKey
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .quanemexPressClickable(onClick = { onSelect(session) })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the text column take the leftover width, which keeps the icons at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = rawTitle,
                    color = QuanemexColors.textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = session.key,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            if (isActive) {
                // The check mark has no content description, so it stays silent for screen
                // readers.
                Icon(imageVector = LucideIcons.check, contentDescription = null, modifier = Modifier.size(18.dp), tint = QuanemexColors.brand)
            }
            // The policy decides per key, so some rows get no delete action at all.
            if (QuanemexChatSessionPolicy.canDelete(session.key)) {
                // This gap separates the trash icon from the check mark or the text column.
                Spacer(modifier = Modifier.width(12.dp))
                Icon(
                    imageVector = LucideIcons.trash2, contentDescription = L10n.chatDeleteSession,
                    modifier = Modifier
                        .size(18.dp)
                        .quanemexPressClickable(onClick = { sessionToDelete.value = session }),
                    tint = QuanemexColors.error,
                )
            }
        }
    }
}
