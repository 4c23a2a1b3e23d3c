/*
 * Renders the remote device list and decides which full-screen view replaces it.
 * RemoteHostListScreen collects the list state and the selected session host from the view model.
 * It then checks, in order, a remembered terminal host, a remembered settings host and the session
 * host, and returns after drawing the first one that is set. When none is set it draws this phone,
 * then a failure card, a spinner, an empty card or one HostCard per host. HostCard loads a
 * per-account cover and sends its connect, settings, terminal and privacy-release actions back to
 * the screen's pending state or to the view model.
 */
package com.belmevo.app.ui.remote

import androidx.activity.compose.BackHandler
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.SubcomposeAsyncImage
import com.belmevo.app.R
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.remote.terminal.RemoteTerminalScreen
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.format.DateTimeFormatter
import java.util.Locale


// Pieces of the host card: the host name and status text, the done, refresh,
// terminal and connection help buttons, and the platform mark.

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
    // Collecting the flow means every new state recomposes the whole screen, and each branch below
    // reads from this one snapshot.
    val state by viewModel.state.collectAsState()
    val hosts = state.hosts
    val refreshing = state.refreshing
    val error = state.error
    // The session host lives in the view model, unlike the two pending hosts below, so the session
    // screen is closed by calling selectSession(null) rather than by clearing a local variable.
    val sessionHost by viewModel.sessionHost.collectAsState()
    // Set only by a HostCard's terminal action and cleared by the terminal screen's close
    // callback; while it is non-null the list is not composed at all.
    var pendingTerminalHost by remember { mutableStateOf<RemoteHost?>(null) }
    var pendingSettingsHost by remember { mutableStateOf<RemoteHost?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect is re-keyed on the lifecycle and on the session host, so the observer is replaced
    // when a session opens or closes. On ON_RESUME it refreshes only while no session screen is
    // showing, so coming back to the app mid-session does not reload the list.
    DisposableEffect(lifecycle, sessionHost) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && sessionHost == null) viewModel.refresh()
        }
        // A LifecycleRegistry brings a newly added observer up to the current state. If the owner
        // is already resumed, ON_RESUME is delivered right away, so registering here also triggers
        // one refresh.
        lifecycle.addObserver(observer)
        // Removing on dispose keeps re-keyed observers from piling up, since each would otherwise
        // issue its own refresh on every resume.
        onDispose { lifecycle.removeObserver(observer) }
    }

    // The terminal check comes first, so if more than one pending value were set, the terminal
    // screen would win over settings and the session.
    pendingTerminalHost?.let { terminalHost ->
        RemoteTerminalScreen(terminalHost, { pendingTerminalHost = null })
        return
    }

    // When the settings host is not in the current list, the remembered copy from the tap is used
    // instead.
    pendingSettingsHost?.let { settingsHost ->
        // Prefer the freshest copy of the host from the loaded list.
        val host = state.hosts.firstOrNull { it.id == settingsHost.id } ?: settingsHost
        // isActive, row, the screen and its status callback below all use the fresh copy.
        val isActive = RemoteHostPrivacy.isActive(host)
        // The row can be null, and it is passed to the settings screen as is.
        val row = state.privacyRow(host)
        RemoteSettingsScreen(
            host,
            {
                // Closing clears the pending host and then refreshes, so changes made on the
                // settings screen show on the list that reappears.
                pendingSettingsHost = null
                viewModel.refresh()
            },
            { state.status(host) },
            isActive,
            row,
            { viewModel.releasePrivacy(settingsHost.id) },
        )
        // Returning here keeps the list and its BackHandler out of the composition while settings
        // are open.
        return
    }

    // This branch is reached only when neither pending host is set. The recorder is remembered per
    // host id and view model, so recompositions reuse it and opening another host creates a new
    // one.
    sessionHost?.let { host ->
        val recorder = remember(host.id, viewModel) { viewModel.connectionRecorder(host.id) }
        RemoteSessionScreen(
            host,
            { viewModel.selectSession(null) },
            {
                // The session is cleared before onOpenConversation runs, so the list is no longer
                // in session mode when the caller navigates away.
                viewModel.selectSession(null)
                onOpenConversation()
            },
            recorder,
        )
        return
    }

    // The handler is only reached when no subscreen branch returned early, so back dismisses the
    // list only while the list itself is showing.
    BackHandler(onBack = onDismiss)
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
            // The button is disabled while refreshing, so repeated taps cannot start overlapping
            // refreshes; the spinner replaces the icon for that time.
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
                    // This banner appears only when older hosts are still listed. With an empty
                    // list, the error is shown only inside FailedMacRow when the state reports a
                    // load failure.
                    Text(err, color = QuanemexColors.error, fontSize = 13.sp)
                    Text(L10n.remoteLoadFailedFooter, color = QuanemexColors.textSecondary, fontSize = 12.sp)
                    Spacer(Modifier.height(12.dp))
                }
            }

            SectionLabel(L10n.remoteThisDevice)
            // A null statusReceivedAt makes the row show the not-received text and a grey dot.
            ThisPhoneRow(state.statusReceivedAt)

            Spacer(Modifier.height(20.dp))
            SectionLabel(L10n.remoteMyMacs)

            // The four cases are checked in a fixed order: failure, loading, confirmed empty, then
            // the host list. If the state raised more than one flag, the first one in that order
            // decides what is shown.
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
                // Status and privacy row are looked up per host from the same state. Each callback
                // captures its own host, so a tap acts on that card's host.
                for (host in hosts) {
                    val status = state.status(host)
                    val priv = state.privacyRow(host)
                    HostCard(
                        host = host,
                        status = status,
                        privacy = priv,
                        viewModel = viewModel,
                        onConnect = { viewModel.selectSession(host) },
                        onSettings = { pendingSettingsHost = host },
                        onTerminal = { pendingTerminalHost = host },
                    )
                    // The spacer follows every card, including the last, before the shared 12 dp
                    // gap and the footer.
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
 * Card for a failed host load: a fixed title, the state's error text when there is one, and a
 * retry button. Retry is disabled while a refresh is running, the same rule as the top-bar
 * refresh.
 */
@Composable
internal fun FailedMacRow(
    state: RemoteHostListState,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = L10n.remoteMacListUnavailable,
            color = QuanemexColors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // When the state has no error, only the title and the button are shown.
        state.error?.let { error ->
            Text(
                text = error,
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
            )
        }
        Button(
            onClick = onRetry,
            enabled = !state.refreshing,
        ) {
            Text(L10n.homeRetry, color = QuanemexColors.primary)
        }
    }
}

/**
 * Kotlin's uppercase() uses the root locale, so labels are upper-cased the same way on every
 * device language. Chinese labels have no case and pass through unchanged.
 */
@Composable
private fun SectionLabel(text: String) {
    Text(
        text.uppercase(),
        color = QuanemexColors.textTertiary,
        fontSize = 11.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 0.8.sp,
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

// Row for the local phone: icon, model name, "this phone" label, status text
// and a dot that shows whether a status has been received.
@Composable
private fun ThisPhoneRow(statusReceivedAt: Long?) {
    // Build.MODEL gives the device's model name. The trailing dot is green once any status
    // timestamp exists and tertiary grey while it is null.
    Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(QuanemexColors.surfaceLight).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Icon(LucideIcons.smartphone, null, Modifier.size(34.dp), tint = QuanemexColors.accent)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Build.MODEL, color = QuanemexColors.textPrimary, fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.width(7.dp))
                Text(L10n.remoteThisPhone,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(QuanemexColors.accentSoft).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = QuanemexColors.accent, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
            }
            // The timestamp and the language flag go to the presence helper, which builds the
            // status wording.
            Text(
                RemoteHostPresenceCopy.thisPhoneStatus(statusReceivedAt, L10n.isZh()),
                color = QuanemexColors.textSecondary, fontSize = 12.sp,
            )
        }
        Box(Modifier.size(8.dp).clip(CircleShape)
            .background(if (statusReceivedAt != null) QuanemexColors.success else QuanemexColors.textTertiary))
    }
}

/**
 * Shown only when the state reports the host list as confirmed empty, not while loading or after a
 * failure.
 */
@Composable
private fun EmptyMacRow() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
            .padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            LucideIcons.monitor,
            contentDescription = null,
            tint = QuanemexColors.textTertiary,
            modifier = Modifier.size(34.dp)
        )
        Spacer(modifier = Modifier.width(13.dp))
        Column {
            Text(L10n.remoteNoMac, color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.remoteNoMacHint, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/**
 * Draws one host: an optional connection-guide dialog, a cover image, name and status lines, a
 * settings button, a terminal button, an optional privacy control, and either a connect button or
 * a reason plus a help button.
 */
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
    // The state object is kept, not just its delegated value, so DoneButton can close the dialog
    // by writing to it. Keying on host.id makes a card reused for another host start with the
    // dialog closed.
    val connectGuideState = remember(host.id) { mutableStateOf(false) }
    var connectGuide by connectGuideState
    // Dismissing outside the dialog and pressing Done both set the same flag to false. Refresh
    // leaves the dialog open.
    if (connectGuide) {
        AlertDialog(
            onDismissRequest = { connectGuide = false },
            confirmButton = {
                DoneButton(
                    showDialog = connectGuideState,
                    isChinese = zh,
                )
            },
            dismissButton = { RefreshButton(model = viewModel, isChinese = zh) },
            title = { HostNameText(host = host) },
            text = { HostStatusBody(status = status, isChinese = zh, host = host) }
        )
    }

    // The account and wallpaper revision are read here only so they can key the cover load below.
    val accountState by viewModel.account.collectAsState()
    val wallpaperRevision by viewModel.wallpaperRevision.collectAsState()
    val owner = accountState.account
    // The load restarts when the account, host id or wallpaper revision changes. The produced
    // value is not reset on restart, so after an account switch the previous account's bytes stay
    // until the new load finishes. Pairing the bytes with the account captured at launch lets the
    // line below hide them.
    val cached by produceState<Pair<SubscriptionAccount, ByteArray>?>(
        initialValue = null,
        owner,
        host.id,
        wallpaperRevision,
    ) {
        // When cover() returns null, the value becomes null and the placeholder icon is drawn.
        value = viewModel.cover(host)?.let { owner to it }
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
            // With no bytes, a centred monitor icon is shown. With bytes, Coil decodes the array,
            // and if decoding fails the error slot shows the same icon.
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

            // The badge over the cover appears only for hosts that can connect.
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
                    // The heading prefers the hardware name and falls back to the display name
                    // when it is null.
                    Text(
                        host.hardwareName ?: host.displayName,
                        color = QuanemexColors.textPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                    // The subtitle joins the model with an alias line. For example, model "M1",
                    // hardware name "Studio" and display name "Desk" give "M1 · Alias: Desk". A
                    // null hardware name drops the alias part, because the heading already shows
                    // the display name. If both parts drop out, the joined string is empty and no
                    // text is drawn.
                    listOf(
                        host.hardwareModel?.takeIf { it.isNotBlank() },
                        host.hardwareName?.takeIf { it != host.displayName }?.let {
                            (if (zh) "自定义名称：" else "Alias: ") + host.displayName
                        }
                    ).filterNotNull().joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                        Text(it, color = QuanemexColors.textTertiary, fontSize = 12.sp, maxLines = 1)
                    }
                    // When privacy is active, it overrides both the label and the colour: the line
                    // reads as privacy-active in warning colour, whatever the connection status.
                    val active = RemoteHostPrivacy.isActive(host)
                    val platformLabel = if (active) {
                        L10n.remotePrivacyActive
                    } else {
                        status.discoveryTitle(zh, host.computerOnline)
                    }
                    RemoteHostPlatformStatusLine(
                        platform = host.platform,
                        title = platformLabel,
                        indicatorColor = if (active)
                            QuanemexColors.warning
                        else
                            when {
                                // Otherwise the colour follows the status: green when connectable,
                                // warning when it needs attention, grey for anything else.
                                status.canConnect -> QuanemexColors.success
                                status.needsAttention -> QuanemexColors.warning
                                else -> QuanemexColors.textTertiary
                            },
                    )
                }

                // The whole 36 dp circle is clickable and opens the settings screen through the
                // parent's pending settings host.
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

            // The terminal entry is offered whatever the connection status or privacy state.
            TextButton(onClick = { onTerminal() }, modifier = Modifier.fillMaxWidth()) {
                TerminalLabel(isChinese = zh)
            }

            // The release control is drawn only when the state gives this host a privacy row. Its
            // action sends only the host id to the view model.
            privacy?.let { privacyRow ->
                RemotePrivacyReleaseControl(
                    row = privacyRow,
                    onRelease = { releaseHostPrivacy(viewModel, host) },
                )
            }

            // A connectable host gets the connect button. Any other host gets the status detail
            // text and a button that opens the guide dialog above.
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
                    content = ComposableSingletonsRemoteHostListScreen.connectMacContent,
                )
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
                // Setting the flag recomposes this card with the AlertDialog shown.
                TextButton(onClick = { connectGuide = true }, modifier = Modifier.fillMaxWidth().height(44.dp)) {
                    ConnectionHelpLabel(isChinese = zh)
                }
            }
        }
    }
}

/**
 * The dialog title uses the display name, even when the card heading shows the hardware name.
 */
@Composable
private fun HostNameText(host: RemoteHost) {
    Text(host.displayName)
}

@Composable
private fun HostStatusBody(
    status: RemoteHostStatus,
    isChinese: Boolean,
    host: RemoteHost
) {
    // The body scrolls, so guidance of any length fits within the dialog's bounds.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            status.discoveryTitle(isChinese, host.computerOnline),
            fontWeight = FontWeight.SemiBold
        )
        // Missing permissions are passed as null when the host has no availability data, along
        // with the online flag and platform.
        Text(
            status.setupGuidance(
                isChinese,
                host.availability?.missingPermissions,
                host.computerOnline,
                host.platform
            )
        )
    }
}

/**
 * Writes false to the state shared with HostCard, which has the same effect as the dialog's
 * dismiss request.
 */
@Composable
private fun DoneButton(showDialog: MutableState<Boolean>, isChinese: Boolean) {
    TextButton(onClick = { showDialog.value = false }) {
        Text(if (isChinese) "完成" else "Done")
    }
}

/**
 * Refresh leaves the dialog open. When new state arrives, the card recomposes and the dialog text
 * is rebuilt from the updated status.
 */
@Composable
private fun RefreshButton(model: RemoteHostListViewModel, isChinese: Boolean) {
    TextButton(onClick = { model.refresh() }) {
        Text(if (isChinese) "刷新状态" else "Refresh Status")
    }
}

@Composable
private fun RowScope.TerminalLabel(isChinese: Boolean) {
    Text(if (isChinese) "远程终端" else "Terminal")
}

@Composable
private fun RowScope.ConnectionHelpLabel(isChinese: Boolean) {
    Text(if (isChinese) "查看连接指引" else "Connection Help")
}

/**
 * Only the host id reaches the view model.
 */
private fun releaseHostPrivacy(model: RemoteHostListViewModel, host: RemoteHost) {
    model.releasePrivacy(host.id)
}

/**
 * Lower-casing with the root locale makes "macOS" and "MACOS" both match. It also stops
 * locale-specific rules, such as a Turkish dotless i, from breaking the "windows" match. Any other
 * platform string falls back to a monitor icon.
 */
@Composable
fun RemoteHostPlatformMark(platform: String) {
    when (platform.lowercase(Locale.ROOT)) {
        "macos" -> Image(
            painter = painterResource(R.drawable.ic_apple_logo),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(QuanemexColors.TextSecondary)
        )
        "windows" -> Image(
            painter = painterResource(R.drawable.ic_windows_logo),
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            colorFilter = ColorFilter.tint(QuanemexColors.TextSecondary)
        )
        else -> Icon(
            LucideIcons.Monitor,
            contentDescription = null,
            modifier = Modifier.size(12.dp),
            tint = QuanemexColors.TextSecondary
        )
    }
}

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


/**
 * One row made of the platform mark, a 7 dp dot in the given colour and the title. HostCard works
 * out the colour and title.
 */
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
        Box(
            Modifier.size(7.dp).clip(CircleShape).background(indicatorColor)
        )
        Text(title, color = QuanemexColors.textSecondary, fontSize = 13.sp)
    }
}

/**
 * Draws the privacy release control for one row state. Each state maps to an optional message, a
 * button icon and a button label.
 */
@Composable
fun RemotePrivacyReleaseControl(
    row: RemotePrivacyRow,
    onRelease: () -> Unit,
) {
    // Released shows only a green confirmation line and returns, so no button is drawn for it.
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
        // Waiting gets a message in secondary colour; Failed and HostOffline get one in error
        // colour. Active and Unlocking show no message. Released is listed only so the when covers
        // every case.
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
        // The button is disabled only while Unlocking, and in that state a spinner comes before
        // the icon.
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
            if (row == RemotePrivacyRow.Unlocking) {
                CircularProgressIndicator(
                    modifier = Modifier.size(15.dp),
                    strokeWidth = 2.dp,
                    color = QuanemexColors.textSecondary
                )
                Spacer(Modifier.width(8.dp))
            }
            // Failed shows the retry arrow. Every other state, including HostOffline, shows the
            // open lock, even though HostOffline's label reads as retry.
            Icon(
                if (row == RemotePrivacyRow.Failed) LucideIcons.rotateCcw else LucideIcons.lockKeyholeOpen,
                contentDescription = null,
                modifier = Modifier.size(15.dp)
            )
            Spacer(Modifier.width(7.dp))
            // HostOffline and Failed both read as retry, Unlocking as in progress, and Active or
            // Waiting as the plain release label.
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
 * The spinner depends only on busy and the text depends only on row, so busy with Failed shows a
 * spinner next to the retry text. The when has no else, so adding a new row case stops this from
 * compiling until the case is mapped.
 */
@Composable
internal fun RowScope.RemotePrivacyButtonLabel(busy: Boolean, row: RemotePrivacyRow) {
    if (busy) {
        CircularProgressIndicator(modifier = Modifier.size(14.dp), color = QuanemexColors.textTertiary, strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    val text = when (row) {
        RemotePrivacyRow.Active, RemotePrivacyRow.Released -> L10n.remotePrivacyUnlock
        RemotePrivacyRow.Unlocking -> L10n.remotePrivacyUnlocking
        RemotePrivacyRow.Waiting, RemotePrivacyRow.Failed, RemotePrivacyRow.HostOffline -> L10n.retry
    }
    Text(text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
