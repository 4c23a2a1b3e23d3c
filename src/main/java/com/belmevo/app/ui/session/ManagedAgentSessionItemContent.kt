/*
 * Draws one session row in a lazy list by looking up the entry at the given index in the captured
 * items. The whole row is dimmed when the list is stale. It reacts to taps only when selection is
 * allowed, and a tap passes the entry to onPick. The summary text takes the leftover width, and an
 * optional badge sits at the end of the row.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors

internal class ManagedAgentSessionItemContent(
    private val items: List<ManagedAgentSessionEntry>,
    private val stale: Boolean,
    private val canSelect: Boolean,
    private val onPick: (ManagedAgentSessionEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or this throws.
        val session = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .alpha(if (stale) 0.55f else 1f)
                .clip(RoundedCornerShape(10.dp))
                .clickable(enabled = canSelect) { onPick(session) }
                .padding(horizontal = 12.dp, vertical = 11.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AgentSessionSummaryText(
                title = session.title,
                cwd = session.cwd,
                updatedAt = session.updatedAt,
                modifier = Modifier.weight(1f),
            )
            // With no badge, nothing trails the summary, and the summary fills the row.
            session.badge?.let { badge ->
                Text(
                    text = badge,
                    modifier = Modifier.widthIn(max = 100.dp),
                    color = QuanemexColors.textTertiary,
                    fontSize = 10.sp,
                    maxLines = 2,
                )
            }
        }
    }
}
