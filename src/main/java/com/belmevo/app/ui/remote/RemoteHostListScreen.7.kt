package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.format.DateTimeFormatter
import java.util.Locale

data class RemoteHostListRow(
    val hostId: String,
    val name: String,
    val platform: String,
    val capabilities: RemoteHostCapabilities,
    val status: String,
    val connectivity: RemoteHostConnectivity,
    val routing: RemoteHostRouting,
    val pendingCount: Int,
    val recentTitle: String?,
    val hasDiscardedTurn: Boolean,
    val canRemove: Boolean
)

enum class RemoteHostIndicator {
    Online,
    Approved,
    Pending,
    Offline,
    Unreachable,
    RemoteOff,
    Paused,
    ContinuityBlocked,
    ContinuityAuthRequired,
    ContinuityRemoteOff,
    ContinuityPausedCompat,
}

sealed interface RemotePrivacyRow {
    data object Active : RemotePrivacyRow
    data object HostOffline : RemotePrivacyRow
    data object Waiting : RemotePrivacyRow
    data object Unlocking : RemotePrivacyRow
    data object Released : RemotePrivacyRow
    data object Failed : RemotePrivacyRow
}

fun LazyListScope.remoteAdaptiveListItems(
    leftPane: List<RemoteEventFilter>,
    centerPane: List<RemoteHostListRow>,
    rightPane: List<RemoteEventRow>,
    detailPane: RemoteHostListRow?,
    selectedRowId: String,
    selectedFilter: RemoteEventFilter,
    onRowSelected: (String) -> Unit,
    selectedFilterChanged: (RemoteEventFilter) -> Unit,
    hostActions: RemoteHostActions,
) {
    // The whole adaptive shell is emitted as a single lazy item, so its panes are not split into
    // separate list entries.
    item {
        AdaptiveRemoteHostListShell(
            leftPane = leftPane,
            centerPane = centerPane,
            rightPane = rightPane,
            detailPane = detailPane,
            selectedRowId = selectedRowId,
            selectedFilter = selectedFilter,
            onRowSelected = onRowSelected,
            selectedFilterChanged = selectedFilterChanged,
            hostActions = hostActions,
        )
    }
}

@Composable
fun RemoteHostPlatformStatusLine(
    platform: String,
    title: String,
    indicatorColor: Color,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        RemoteHostPlatformMark(platform)
        // The 7dp dot carries the status color next to the platform mark.
        Box(
            Modifier.size(7.dp).clip(CircleShape).background(indicatorColor)
        )
        Text(title, color = QuanemexColors.textSecondary, fontSize = 13.sp)
    }
}

@Composable
fun RemotePrivacyReleaseControl(
    row: RemotePrivacyRow,
    onRelease: () -> Unit,
) {
    // Released replaces the whole control with a confirmation row and returns early, so no button
    // is shown once the release has succeeded.
    if (row == RemotePrivacyRow.Released) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                LucideIcons.circleCheck,
                contentDescription = null,
                tint = QuanemexColors.success,
                modifier = Modifier.size(14.dp)
            )
            Text(L10n.remotePrivacyUnlocked, color = QuanemexColors.success, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        }
        return
    }
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // This when covers every RemotePrivacyRow case, so adding a case forces a choice of
        // message here. Released cannot reach this point because of the early return, but it must
        // still be listed.
        when (row) {
            RemotePrivacyRow.Waiting -> L10n.remotePrivacyWaiting
            RemotePrivacyRow.Failed -> L10n.remotePrivacyFailed
            RemotePrivacyRow.HostOffline -> L10n.remotePrivacyHostOffline
            RemotePrivacyRow.Active, RemotePrivacyRow.Unlocking, RemotePrivacyRow.Released -> null
        }?.let { text ->
            Text(
                text,
                color = if (row == RemotePrivacyRow.Waiting) QuanemexColors.textSecondary else QuanemexColors.error,
                fontSize = 12.sp
            )
        }
        Button(
            onClick = onRelease,
            enabled = row != RemotePrivacyRow.Unlocking,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = QuanemexColors.divider.copy(alpha = 0.45f),
                contentColor = QuanemexColors.textPrimary
            )
        ) {
            // The spinner goes before the icon and is shown only while Unlocking.
            if (row == RemotePrivacyRow.Unlocking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(15.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textSecondary
                )
                Spacer(Modifier.width(8.dp))
            }
            // Only Failed gets the retry icon. HostOffline shows retry text but keeps the unlock
            // icon.
            Icon(
                if (row == RemotePrivacyRow.Failed) LucideIcons.rotateCcw else LucideIcons.lockKeyholeOpen,
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = when (row) {
                    RemotePrivacyRow.HostOffline -> L10n.remotePrivacyRetry
                    RemotePrivacyRow.Failed -> L10n.remotePrivacyRetry
                    RemotePrivacyRow.Unlocking -> L10n.remotePrivacyUnlocking
                    else -> L10n.remotePrivacyRelease
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Locale.ROOT keeps the output the same whatever the device locale is. Month and day have no
 * leading zeros, and hours use the 24-hour clock with two digits.
 */
private val remoteHostTestTimeFormatter = DateTimeFormatter.ofPattern("M/d HH:mm", Locale.ROOT)
