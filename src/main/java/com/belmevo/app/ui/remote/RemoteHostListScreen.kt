package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.belmevo.app.ui.remote.terminal.RemoteTerminalScreen
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Host list screen: shows this phone and the user's Macs, and opens the terminal, settings or
 * session screen for a chosen host.
 */
@Composable
fun RemoteHostListScreen(
    onDismiss: () -> Unit,
    onOpenConversation: () -> Unit,
    viewModel: RemoteHostListViewModel = LocalMobilePrivacyModel.current ?: hiltViewModel(),
) {
    val state by viewModel.state.collectAsState()
    val hosts = state.hosts
    val refreshing = state.refreshing
    val error = state.error
    val sessionHost by viewModel.sessionHost.collectAsState()
    var pendingTerminalHost by remember { mutableStateOf<RemoteHost?>(null) }
    var pendingSettingsHost by remember { mutableStateOf<RemoteHost?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on sessionHost so the observer reads the current value. Re-adding an observer while
    // the screen is already resumed replays ON_RESUME, so closing a session, like first showing
    // the list, also triggers a refresh.
    DisposableEffect(lifecycle, sessionHost) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && sessionHost == null) viewModel.refresh()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Overlays are checked in this order: terminal, then settings, then session. The first
    // non-null one replaces the list, and the early return skips the rest of this function.
    pendingTerminalHost?.let { terminalHost ->
        RemoteTerminalScreen(terminalHost, { pendingTerminalHost = null })
        return
    }

    pendingSettingsHost?.let { settingsHost ->
        // Prefer the freshest copy of the host from the loaded list.
        val host = state.hosts.firstOrNull { it.id == settingsHost.id } ?: settingsHost
        // isActive and row come from the fresh copy, but the screen and its callbacks below still
        // get the host instance that was tapped.
        val isActive = RemoteHostPrivacy.isActive(host)
        val row = state.privacyRow(host)
        RemoteSettingsScreen(
            settingsHost,
            {
                // Clear first so the list shows again, then refresh so changes made in settings
                // appear.
                pendingSettingsHost = null
                viewModel.refresh()
            },
            { state.status(settingsHost) },
            isActive,
            row,
            { viewModel.togglePrivacy(settingsHost) },
        )
        return
    }

    sessionHost?.let { host ->
        val recorder = remember(host.id, viewModel) { viewModel.connectionRecorder(host.id) }
        RemoteSessionScreen(
            host,
            { viewModel.closeSession() },
            {
                // The session is closed before handing off, so coming back lands on the list
                // rather than a reopened session.
                viewModel.closeSession()
                onOpenConversation()
            },
            recorder,
        )
        return
    }

    Column(
        modifier = Modifier.fillMaxSize().background(QuanemexColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Top bar
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onDismiss) { Icon(Icons.Filled.ArrowBackIosNew, L10n.commonBack) }
            Text(L10n.remoteAllDevices, Modifier.weight(1f), color = QuanemexColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Disabled while refreshing, so repeated taps cannot start overlapping refreshes.
            IconButton(onClick = { viewModel.refresh() }, enabled = !refreshing) {
                if (refreshing) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Filled.Refresh, L10n.commonRefresh)
                }
            }
        }
        // Body
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        ) {
            // Inline error banner if we have stale data + a load error
            error?.let { err ->
                if (hosts.isNotEmpty()) {
                    // Shown only when some hosts are already listed. With an empty list the banner
                    // is skipped.
                    Text(err, color = QuanemexColors.error, fontSize = 13.sp)
                    Text(L10n.remoteLoadFailedFooter, color = QuanemexColors.textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                }
            }

            SectionLabel(L10n.remoteThisDevice)
            ThisPhoneRow(state.statusReceivedAt)

            Spacer(Modifier.height(20.dp))
            SectionLabel(L10n.remoteMyMacs)

            // The checks run in priority order: a load failure outranks loading, and loading
            // outranks the confirmed-empty row. Only when none apply are the host cards drawn.
            if (state.showsLoadFailure) {
                FailedMacRow(state) { viewModel.refresh() }
            } else if (state.showsLoading) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(L10n.remoteLookingForMacs, color = QuanemexColors.textSecondary, fontSize = 14.sp)
                }
            } else if (state.showsConfirmedEmpty) {
                EmptyMacRow()
            } else {
                // If hosts is empty here, nothing is drawn between the section label and the
                // footer.
                for (host in hosts) {
                    val status = state.status(host)
                    val priv = state.privacyRow(host)
                    HostCard(
                        host = host,
                        status = status,
                        row = priv,
                        viewModel = viewModel,
                        onOpen = { viewModel.openSession(host) },
                        onSettings = { pendingSettingsHost = host },
                        onConnect = { pendingTerminalHost = host },
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
            Spacer(Modifier.height(12.dp))
            Text(L10n.remotePrivacyFooter, color = QuanemexColors.textTertiary, fontSize = 12.sp)
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Adds its own 8dp gap below, so callers put no spacer after a label.
 */
@Composable private fun SectionLabel(text: String) {
    Text(text, color = QuanemexColors.textTertiary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
}

/**
 * Used only for the ONLINE presence, on the card icon and the status line.
 */
private val StatusGreen = Color(0xFF16A34A)

@Composable
private fun ThisPhoneRow(receivedAt: Long) {
    Row(
        Modifier.fillMaxWidth()
            .background(QuanemexColors.cardBackground, RoundedCornerShape(10.dp))
            .border(1.dp, QuanemexColors.cardBorder, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Smartphone, null, tint = QuanemexColors.textSecondary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(L10n.remoteThisPhone, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Recomputed only when the received timestamp changes, not on every recomposition.
            val latest = remember(receivedAt) { latestPowerStatus(receivedAt) }
            // Falls back to the no-status text both when there is no latest status and when it
            // carries no report.
            val text = if (latest?.report != null) {
                L10n.remoteLastReport(formatReportTime(latest.receivedUnixMs))
            } else L10n.remoteNoPowerStatusYet
            Text(text, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun EmptyMacRow() {
    Row(
        Modifier.fillMaxWidth()
            .background(QuanemexColors.cardBackground, RoundedCornerShape(10.dp))
            .border(1.dp, QuanemexColors.cardBorder, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Computer, null, tint = QuanemexColors.textTertiary, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(L10n.remoteNoMacsYet, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(L10n.remoteInstallOnMacHint, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
    }
}

@Composable
private fun FailedMacRow(state: RemoteHostListState, onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .background(QuanemexColors.cardBackground, RoundedCornerShape(10.dp))
            .border(1.dp, QuanemexColors.warning, RoundedCornerShape(10.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.WarningAmber, null, tint = QuanemexColors.warning, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(L10n.remoteCouldntRefresh, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            // Shows a generic retry hint when the state holds no error message.
            Text(state.error ?: L10n.remoteTryAgainShortly, color = QuanemexColors.textTertiary, fontSize = 12.sp)
        }
        Button(onClick = onRetry) { Text(L10n.remoteRetry) }
    }
}

@Composable
private fun HostCard(
    host: RemoteHost,
    status: RemoteHostStatus,
    row: RemotePrivacyRow,
    viewModel: RemoteHostListViewModel,
    onOpen: () -> Unit,
    onSettings: () -> Unit,
    onConnect: () -> Unit,
) {
    val statusText = when (status.presence) {
        RemoteHostPresence.OFFLINE -> L10n.remoteHostMenuOffline
        RemoteHostPresence.LANDED_PINNED_OFFLINE -> L10n.remoteHostMenuLandedPinnedOffline
        // A "checking connection" text, or none at all, is shown as plain online. Any other online
        // status text from the view model is shown as is.
        RemoteHostPresence.ONLINE -> viewModel.onlineStatusText(host)?.let { if (it == L10n.remoteCheckingConnection) L10n.remoteHostMenuOnline else it } ?: L10n.remoteHostMenuOnline
    }
    // Only ONLINE gets the green tint. Both offline presences use the tertiary colour.
    val statusColor = if (status.presence == RemoteHostPresence.ONLINE) StatusGreen else QuanemexColors.textTertiary
    Row(
        Modifier.fillMaxWidth()
            .background(QuanemexColors.cardBackground, RoundedCornerShape(10.dp))
            .border(1.dp, QuanemexColors.cardBorder, RoundedCornerShape(10.dp))
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Computer, null, tint = statusColor, modifier = Modifier.size(24.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(host.displayName, color = QuanemexColors.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                // The landed-pinned badge takes the place of the power bolt, so the two never
                // appear together.
                if (status.presence == RemoteHostPresence.LANDED_PINNED_OFFLINE) {
                    Spacer(Modifier.width(6.dp))
                    Text(L10n.remoteStatusLandedPinnedOffline, color = QuanemexColors.textSecondary, fontSize = 10.sp,
                        modifier = Modifier.background(QuanemexColors.background, RoundedCornerShape(6.dp))
                            .border(1.dp, QuanemexColors.cardBorder, RoundedCornerShape(6.dp))
                            .padding(horizontal = 6.dp, vertical = 2.dp))
                } else if (host.remotePowerEnabled) {
                    Spacer(Modifier.width(6.dp))
                    Icon(Icons.Filled.Bolt, null, tint = QuanemexColors.textPrimary, modifier = Modifier.size(14.dp))
                }
            }
            Text(statusText, color = if (status.presence == RemoteHostPresence.ONLINE) StatusGreen else QuanemexColors.textTertiary, fontSize = 12.sp)
        }
        IconButton(onClick = onSettings, modifier = Modifier.size(32.dp)) { Icon(Icons.Filled.Settings, "Settings", tint = QuanemexColors.textSecondary) }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = QuanemexColors.textTertiary, modifier = Modifier.size(20.dp))
    }
}
