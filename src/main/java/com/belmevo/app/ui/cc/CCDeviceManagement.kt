/*
 * Renders the settings section for the Mac linked through the bridge. CCConnectedMacSection reads
 * the view model's bridgeInfo flow and shows nothing until there is an active row. It then draws a
 * card for the active Mac, an optional card for a Mac waiting to take over, and a remove button
 * behind a confirmation dialog. The active card combines online status, version, a relative
 * last-seen time and an update line. Both the text and the color of that update line come from the
 * update status state string. Approve, reject and remove go straight to the view model, and the
 * only local state is the dialog flag.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.model.CCBridgeRow
import com.belmevo.app.data.model.CCBridgeUpdateStatus
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
fun CCConnectedMacSection(viewModel: CcConnectionViewModel) {
    // Recompose when the UI language changes
    L10n.languageFlow.collectAsState()

    val bridgeInfo by viewModel.bridgeInfo.collectAsState()
    // Returning before anything is composed hides the whole section, both while bridgeInfo is
    // still null and when it has no active row.
    val active = bridgeInfo?.active ?: return

    // The flag is remembered in composition only, so it is dropped if the section leaves
    // composition after the active row disappears.
    var confirmRemove by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ActiveMacCard(
            row = active,
            updateStatus = bridgeInfo?.updateStatus,
            bridgeOutdated = bridgeInfo?.bridgeOutdated == true,
        )
        // Another Mac asking to take over: approving switches to it, rejecting keeps this one.
        bridgeInfo?.pending?.let { pending ->
            PendingMacCard(
                row = pending,
                onApprove = { viewModel.approveTakeover(pending.bridgeId) },
                onReject = { viewModel.rejectTakeover(pending.bridgeId) },
            )
        }
        // Tapping only opens the confirmation dialog below; removeDevice is called from the
        // dialog's confirm button.
        TextButton(onClick = { confirmRemove = true }) { Text(L10n.ccRemoveDevice, color = QuanemexColors.error) }
    }
    if (confirmRemove) {
        // Both buttons clear the flag before anything else, so the dialog closes whether or not
        // removeDevice changes bridgeInfo.
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            title = { Text(L10n.ccRemoveDeviceConfirmTitle) },
            text = { Text(L10n.ccRemoveDeviceConfirmMessage) },
            confirmButton = {
                TextButton(onClick = { confirmRemove = false; viewModel.removeDevice() }) {
                    Text(L10n.ccRemoveDevice, color = QuanemexColors.error)
                }
            },
            dismissButton = { TextButton(onClick = { confirmRemove = false }) { Text(L10n.cancel) } },
        )
    }
}

/**
 * Builds the active Mac's card: a header with the status dot, then the machine name, then a row
 * with the optional version and last-seen text, then an optional update line.
 */
@Composable
private fun ActiveMacCard(
    row: CCBridgeRow,
    updateStatus: CCBridgeUpdateStatus?,
    bridgeOutdated: Boolean,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surface)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = L10n.ccConnectedMacTitle,
                color = QuanemexColors.textTertiary,
                fontSize = 13.sp,
            )
            // The weighted spacer takes the free width, pushing the status dot to the right edge
            // of the header.
            Spacer(modifier = Modifier.weight(1f))
            StatusDot(online = row.online)
        }

        // Only a null name falls back to "Mac"; an empty string is shown as is.
        Text(
            text = row.machineName ?: "Mac",
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The version label appears only when the version is both non-null and non-empty.
            row.version?.takeIf { it.isNotEmpty() }?.let {
                Text(
                    text = L10n.ccConnectedMacVersion(it),
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
            // relativeTime returns null for a missing or unparsable timestamp, and then the
            // last-seen label is left out.
            relativeTime(row.lastSeenAt)?.let {
                Text(
                    text = L10n.ccConnectedMacLastSeen(it),
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
            }
        }

        // A null result hides the update line; the same status picks its color.
        bridgeUpdateText(updateStatus, bridgeOutdated)?.let {
            Text(
                text = it,
                color = bridgeUpdateColor(updateStatus),
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * With no status object, only the outdated flag decides whether the generic message shows.
 * Otherwise the state string picks the message, and any unlisted state falls back to the outdated
 * flag. The language is chosen with L10n.isZh at call time.
 */
private fun bridgeUpdateText(
    updateStatus: CCBridgeUpdateStatus?,
    bridgeOutdated: Boolean,
): String? {
    if (updateStatus == null) {
        return if (bridgeOutdated) {
            if (L10n.isZh) "Bridge 有新版本可用" else "Bridge update available"
        } else {
            null
        }
    }

    // latestVersion wins over installedVersion. For example, latest "1.4.2" becomes " 1.4.2",
    // giving "Bridge update 1.4.2 available; updating automatically". If both are null, the suffix
    // is empty. An empty latestVersion is not null, so installedVersion is not consulted.
    val version = (updateStatus.latestVersion ?: updateStatus.installedVersion.orEmpty())
        .let { if (it.isEmpty()) "" else " $it" }
    return when (updateStatus.state) {
        "available" -> if (L10n.isZh) {
            "Bridge 有新版本$version，将自动更新"
        } else {
            "Bridge update$version available; updating automatically"
        }
        "checking" -> if (L10n.isZh) "正在检查 bridge 更新..." else "Checking bridge update..."
        "installing" -> if (L10n.isZh) "正在安装 bridge 更新$version..." else "Installing bridge update$version..."
        "updated" -> if (L10n.isZh) "Bridge 已更新，正在重新连接..." else "Bridge updated; reconnecting..."
        "staged" -> if (L10n.isZh) "Bridge 更新已安装，下次重启生效" else "Bridge update installed; applies on restart"
        "error" -> if (L10n.isZh) "Bridge 更新失败，会自动重试" else "Bridge update failed; it will retry"
        "skipped" -> if (L10n.isZh) "另一个 bridge 进程正在更新" else "Another bridge process is updating"
        else -> if (bridgeOutdated) {
            if (L10n.isZh) "Bridge 有新版本可用" else "Bridge update available"
        } else {
            null
        }
    }
}

/**
 * A null status and unlisted states get textTertiary, the same color used for the outdated-flag
 * fallback text.
 */
private fun bridgeUpdateColor(updateStatus: CCBridgeUpdateStatus?): Color =
    when (updateStatus?.state) {
        "error" -> QuanemexColors.error
        "updated" -> QuanemexColors.accent
        "available", "installing", "staged", "skipped" -> QuanemexColors.textSecondary
        else -> QuanemexColors.textTertiary
    }

/**
 * Card asking the user whether another Mac may take over. Approve and reject are passed in as
 * callbacks and are only wired to the buttons here.
 */
@Composable
private fun PendingMacCard(
    row: CCBridgeRow,
    onApprove: () -> Unit,
    onReject: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.textTertiary.copy(alpha = 0.08f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = L10n.ccPendingTitle,
            color = QuanemexColors.textPrimary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Text(
            text = L10n.ccPendingMessage(row.machineName ?: "Mac"),
            color = QuanemexColors.textSecondary,
            fontSize = 12.sp,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TextButton(
                onClick = onApprove,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.accent),
            ) {
                // The label helpers are RowScope extensions because a TextButton's content lambda
                // runs in RowScope.
                approveLabel()
            }
            TextButton(
                onClick = onReject,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .background(QuanemexColors.surface),
            ) {
                rejectLabel()
            }
        }
    }
}

@Composable
private fun RowScope.approveLabel() {
    Text(
        text = L10n.ccPendingApprove,
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}

@Composable
private fun RowScope.rejectLabel() {
    Text(
        text = L10n.ccPendingReject,
        color = QuanemexColors.textPrimary,
        fontSize = 13.sp,
    )
}

@Composable
private fun StatusDot(online: Boolean) {
    // Green only when online; offline reuses the tertiary text color for both the dot and its
    // label.
    val color = if (online) QuanemexColors.success else QuanemexColors.textTertiary
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(
            modifier = Modifier
                .size(7.dp)
                .clip(CircleShape)
                .background(color),
        )
        Text(
            text = if (online) L10n.ccConnectedMacOnline else L10n.ccConnectedMacOffline,
            color = if (online) QuanemexColors.textSecondary else QuanemexColors.textTertiary,
            fontSize = 12.sp,
        )
    }
}

/**
 * Converts an ISO-8601 instant into a coarse age label, with thresholds at one minute, one hour
 * and one day, using integer division.
 */
private fun relativeTime(iso: String?): String? {
    if (iso.isNullOrEmpty()) return null
    // Any parse failure yields null instead of throwing during composition.
    val date = try { Instant.parse(iso) } catch (_: Throwable) { return null }
    // abs treats a timestamp ahead of the device clock the same as one that far in the past.
    val delta = abs(ChronoUnit.SECONDS.between(date, Instant.now()))
    val isZh = L10n.isZh
    return when {
        delta < 60 -> if (isZh) "刚刚" else "just now"
        delta < 3600 -> {
            // Example: a delta of 150 seconds gives 150 / 60 = 2, shown as "2 min ago"; the
            // remainder is dropped.
            val m = delta / 60
            if (isZh) "$m 分钟前" else "$m min ago"
        }
        delta < 86400 -> {
            // Example: a delta of 7199 seconds gives 7199 / 3600 = 1, shown as "1 hr ago".
            val h = delta / 3600
            if (isZh) "$h 小时前" else "$h hr ago"
        }
        else -> {
            // Example: a delta of 200000 seconds gives 200000 / 86400 = 2, shown as "2 days ago".
            val d = delta / 86400
            if (isZh) "$d 天前" else "$d days ago"
        }
    }
}
