/*
 * Draws a small pill-shaped status banner for a session list refresh, choosing its label and
 * leading glyph from a SessionListRefreshStatus value. Both the title and the glyph come from
 * `when` branches over the same enum, so each status always pairs one text with one indicator. The
 * banner only renders what it is given. When to switch status, and how long to hold each one, is
 * left to the caller.
 */
package com.belmevo.app.ui.session

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun SessionListRefreshBanner(
    status: SessionListRefreshStatus,
    modifier: Modifier = Modifier,
) {
    // The `when` is exhaustive over the enum with no else branch, so adding a status fails to
    // compile until it gets a label here.
    val title = when (status) {
        SessionListRefreshStatus.Syncing -> L10n.sessionListRefreshing
        SessionListRefreshStatus.Success -> L10n.sessionListUpToDate
        SessionListRefreshStatus.Failure -> L10n.sessionListRefreshFailed
    }

    // RoundedCornerShape(50) is a percentage, so the corners are half the height and the ends are
    // fully round. Clip runs before background so the tint stays inside the pill, and the border
    // reuses the same shape.
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(50))
            .background(Color.Black.copy(alpha = 0.08f))
            .border(0.5.dp, Color.Black.copy(alpha = 0.06f), RoundedCornerShape(50))
            .padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only Syncing shows a live spinner. The other two states show a static 12dp icon in the
        // same tint, so the row's width and height barely change between states.
        when (status) {
            SessionListRefreshStatus.Syncing -> {
                CircularProgressIndicator(
                    modifier = Modifier.size(12.dp),
                    color = QuanemexColors.textSecondary,
                    strokeWidth = 1.5.dp,
                )
            }
            SessionListRefreshStatus.Success -> {
                Icon(
                    imageVector = LucideIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = QuanemexColors.textSecondary,
                )
            }
            SessionListRefreshStatus.Failure -> {
                Icon(
                    imageVector = LucideIcons.x,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = QuanemexColors.textSecondary,
                )
            }
        }
        Text(
            text = title,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
    }
}
