/*
 * Draws one row of the computer-session sidebar as a callable object that a lazy list invokes with
 * an item index. A row whose sessionId resolves through computerById is drawn as a session, with a
 * message icon and a check mark when active. A row without a sessionId is drawn as a folder, with
 * a chevron that reflects its expanded flag. Clicks go to a ComputerRowClick built from the same
 * inputs plus the shared expansion state.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.components.quanemexPressClickable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal class ComputerSidebarRowItem(
    private val items: List<ComputerSidebarRow>,
    private val computerActive: Boolean,
    private val computerSessionId: String?,
    private val onSelectComputer: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val computerById: Map<String, QuanemexCloudAPI.ComputerSessionRow>,
    private val expansion: MutableState<Map<String, Boolean>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val itemRow = items[index]
        // Null both for folder rows, which have no sessionId, and for session ids missing from
        // computerById; the next check tells these cases apart.
        val chat = itemRow.sessionId?.let { computerById[it] }
        // Session rows whose session is no longer known are skipped.
        if (itemRow.sessionId != null && chat == null) return
        // Folders show their own title, or empty text when it is null; a session with a blank or
        // null title falls back to the localized new-session label.
        val rowLabel = if (chat == null) (itemRow.title ?: "") else (chat.title?.takeIf { it.isNotBlank() } ?: L10n.chatNewSession)
        // True only when computer mode is on and this session's id equals computerSessionId, so
        // folder rows are never marked active.
        val isActive = computerActive && chat != null && chat.id == computerSessionId
        // Rows inside a folder get 32.dp start padding instead of 12.dp, which indents them under
        // their folder.
        val indentStart = if (itemRow.folderId == null) 12.dp else 32.dp
        // Rebuilt when the row, session, selected id or callbacks change; a null computerSessionId
        // is passed on as an empty string.
        val rowClick = remember(chat, computerSessionId, onSelectComputer, onDismiss, itemRow) { ComputerRowClick(chat, computerSessionId.orEmpty(), onSelectComputer, onDismiss, itemRow, expansion) }
        // The background and click area come after the outer 12.dp padding, so the highlight sits
        // inset from the list edges, and the inner padding keeps content off the rounded corners.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp)
                .background(
                    color = if (isActive) QuanemexColors.surface else Color.Transparent,
                    shape = RoundedCornerShape(8.dp)
                )
                .quanemexPressClickable(onClick = rowClick)
                .heightIn(min = 44.dp)
                .padding(start = indentStart, end = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (chat == null) {
                Icon(
                    imageVector = if (itemRow.expanded) LucideIcons.ChevronDown else LucideIcons.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = QuanemexColors.textTertiary
                )
                Spacer(Modifier.width(8.dp))
            }
            val rowIcon = if (chat == null) LucideIcons.Folder else LucideIcons.MessageSquare
            Icon(rowIcon, contentDescription = null, modifier = Modifier.size(16.dp), tint = QuanemexColors.textSecondary)
            Spacer(Modifier.width(10.dp))
            val fontSize = if (chat == null) 13.sp else 14.sp
            // The weight gives the label all leftover width, so the pin and check icons stay at
            // the end while long labels shrink to one ellipsized line.
            Text(rowLabel, modifier = Modifier.weight(1f), color = QuanemexColors.textPrimary, fontSize = fontSize, overflow = TextOverflow.Ellipsis, maxLines = 1)
            if (itemRow.pinned) {
                Icon(LucideIcons.Pin, contentDescription = null, modifier = Modifier.size(12.dp), tint = QuanemexColors.textSecondary)
            }
            if (isActive) {
                Icon(LucideIcons.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = QuanemexColors.brand)
            }
        }
    }
}
