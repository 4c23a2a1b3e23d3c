package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import coil.compose.SubcomposeAsyncImage
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun HostCard(
    host: RemoteHost,
    status: RemoteHostStatus,
    privacy: RemotePrivacyRow?,
    viewModel: RemoteHostListViewModel,
    onConnect: () -> Unit,
    onSettings: () -> Unit,
    onTerminal: () -> Unit
) {
    val zh = L10n.isZh()
    // The dialog flag is keyed on host.id, so a card slot reused for another host starts with the
    // dialog closed. The state object itself is passed to the confirm button so that button can
    // close the dialog.
    val connectGuideState = remember(host.id) { mutableStateOf(false) }
    var connectGuide by connectGuideState
    if (connectGuide) {
        AlertDialog(
            onDismissRequest = { connectGuide = false },
            confirmButton = {
                confirmDialogContent(
                    state = connectGuideState,
                    zh = zh,
                )
            },
            dismissButton = { dismissDialogContent(model = viewModel, zh = zh) },
            title = { dialogTitle(host = host) },
            text = { dialogText(status = status, zh = zh, host = host) }
        )
    }

    val accountState by viewModel.account.collectAsState()
    val wallpaperRevision by viewModel.wallpaperRevision.collectAsState()
    val owner = accountState.account
    // produceState keeps its last value while a new load runs after owner, host.id or
    // wallpaperRevision changes. The pair records which account the bytes were loaded for, so a
    // stale cover can be told apart until the reload finishes.
    val cached by produceState<Pair<SubscriptionAccount, ByteArray>?>(
        initialValue = null,
        owner,
        host.id,
        wallpaperRevision,
    ) {
        // owner here is the account captured when this load started, not the current one.
        value = owner to viewModel.cover(host)
    }
    // A cover loaded for another account is not shown
    val cover = cached?.takeIf { it.first == owner }?.second

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
    ) {
        // Cover
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(176.dp)
                .background(QuanemexColors.divider.copy(alpha = 0.55f))
        ) {
            // With no cover bytes, only the placeholder icon is drawn. The same icon is reused
            // below when the bytes fail to decode, so both cases look alike.
            if (cover == null) {
                Icon(LucideIcons.monitor, null, Modifier.align(Alignment.Center).size(22.dp), tint = QuanemexColors.textTertiary)
            } else {
                SubcomposeAsyncImage(
                    model = cover,
                    contentDescription = null,
                    error = {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Icon(LucideIcons.monitor, null, Modifier.size(22.dp), tint = QuanemexColors.textTertiary)
                        }
                    },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            }

            // The status badge is shown only for connectable hosts. Other states are explained in
            // the text under the title.
            if (status.canConnect) {
                Text(
                    status.title(zh),
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .padding(20.dp)
                        .clip(RoundedCornerShape(100.dp))
                        .background(QuanemexColors.success)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
            }
        }

        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The hardware name is preferred as the title, with the display name as
                    // fallback.
                    Text(
                        host.hardwareName ?: host.displayName,
                        color = QuanemexColors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The subtitle drops a blank model and adds the alias only when a hardware
                    // name exists and differs from the display name. For example, model "M2" with
                    // alias "Desk" gives "M2 · Alias: Desk". If neither part is present, no line
                    // is drawn.
                    listOf(
                        host.hardwareModel?.takeIf { it.isNotBlank() },
                        host.hardwareName?.takeIf { it != host.displayName }?.let {
                            (if (zh) "自定义名称：" else "Alias: ") + host.displayName
                        }
                    ).filterNotNull().joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = QuanemexColors.textTertiary, fontSize = 12.sp, maxLines = 1)
                    }
                    // When privacy is active, it replaces the discovery text and forces the
                    // warning colour, whatever the connection status is.
                    val active = RemoteHostPrivacy.isActive(host)
                    val platformLabel = if (active) {
                        L10n.remotePrivacyActive
                    } else {
                        status.discoveryTitle(zh, host.computerOnline)
                    }
                    RemoteHostPlatformStatusLine(
                        platform = host.platform,
                        text = platformLabel,
                        color = if (active)
                            QuanemexColors.warning
                        else
                            when {
                                // canConnect is checked before needsAttention, so a host that is
                                // both shows as success.
                                status.canConnect -> QuanemexColors.success
                                status.needsAttention -> QuanemexColors.warning
                                else -> QuanemexColors.textTertiary
                            },
                    )
                }

                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(QuanemexColors.divider.copy(alpha = 0.45f))
                        .clickable { onSettings() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(LucideIcons.ellipsis, L10n.remoteMacSettings, Modifier.size(15.dp), tint = QuanemexColors.textSecondary)
                }
            }

            TextButton(onClick = { onTerminal() }, modifier = Modifier.fillMaxWidth()) {
                terminalButtonText(zh = zh)
            }

            // The release control appears only when a privacy row was supplied for this host.
            privacy?.let { privacyRow ->
                RemotePrivacyReleaseControl(
                    row = privacyRow,
                    onRelease = { privacyReleaseAction(viewModel, host) },
                )
            }

            // Connectable hosts get the connect button. All others get the status detail and a
            // button that opens the guide dialog above.
            if (status.canConnect) {
                Button(
                    onClick = { onConnect() },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(46.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = QuanemexColors.textPrimary,
                    ),
                ) { connectButtonContent() }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Icon(
                        imageVector = LucideIcons.info,
                        contentDescription = null,
                        modifier = Modifier.size(12.dp),
                        tint = QuanemexColors.textSecondary,
                    )
                    Text(status.detail(zh, host.computerOnline, host.platform), color = QuanemexColors.textSecondary, fontSize = 12.sp)
                }
                TextButton(onClick = { connectGuide = true }, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                    dialogOpenerText(zh)
                }
            }
        }
    }
}
