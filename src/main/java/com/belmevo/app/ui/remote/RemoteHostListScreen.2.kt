/*
 * Shows the remote hosts from the view model's state as a list, with a refresh button, and opens a
 * session, a details sheet or a privacy sheet for a tapped host. Polling is switched on and off
 * through setVisible. A lifecycle observer and the sessionHost flow together decide when it runs.
 * When the list is empty, the screen falls back to a failure row, a loading arc or an empty state,
 * in that order. Sheets and the session screen are drawn after the page, so they sit over it.
 */
package com.belmevo.app.ui.remote

// Left out of the build (build/pending.txt): a second host list, written for another host model
// (RemoteHost.name, user, hostname, sshPort; RemoteHostListState.failedSources;
// RemoteHostStatus.labelText) that exists nowhere, on page primitives and sheets that exist
// nowhere either (PageContainer, PageHeader, ListRow, RemoteHostDetailsSheet, PrivacyReleaseSheet,
// ...), and called from nowhere. The host list that is built is RemoteHostListScreen in
// RemoteHostListScreen.kt.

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
import androidx.lifecycle.compose.LocalLifecycleOwner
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

@Composable
fun RemoteHostListScreen(
    onExit: () -> Unit,
    viewModel: RemoteHostListViewModel = viewModel(),
) {
    // Collecting the StateFlow recomposes the screen on every new state, so the list, the spinner
    // and the fallback branches always follow the latest value.
    val state by viewModel.state.collectAsState()
    // A non-null value here both draws the session screen over the list and keys the visibility
    // effect below.
    val selectedSession by viewModel.sessionHost.collectAsState()
    // Local sheet selections: null means no sheet is shown. remember keeps them only while this
    // composable stays in composition.
    var detailsHost by remember { mutableStateOf<RemoteHost?>(null) }
    var privacyHost by remember { mutableStateOf<RemoteHost?>(null) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Because selectedSession is a key, opening or closing a session disposes this effect and runs
    // it again. For example, opening a session runs onDispose, which calls setVisible(false), and
    // the new run also yields false because selectedSession is non-null.
    DisposableEffect(lifecycle, viewModel, selectedSession) {
        // Polling only runs while the list is on screen and no session is open.
        val observer = LifecycleEventObserver { _, _ ->
            viewModel.setVisible(
                selectedSession == null &&
                    lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
            )
        }
        lifecycle.addObserver(observer)
        // Sets visibility at once from the current lifecycle state, so the first value does not
        // wait for the next lifecycle event.
        viewModel.setVisible(
            selectedSession == null &&
                lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED),
        )
        onDispose {
            lifecycle.removeObserver(observer)
            // Turns polling off whenever the effect leaves, whether the screen left composition or
            // a key changed; a fresh run then sets the real value.
            viewModel.setVisible(false)
        }
    }

    PageContainer {
        PageHeader(
            title = stringResource(R.string.remote_title),
            right = {
                ActionIconButton(
                    imageVector = LucideIcons.refreshCw,
                    contentDescription = stringResource(R.string.home_retry),
                    onClick = viewModel::refresh,
                ) {
                    // The spinner takes the icon's place while a refresh runs, but the button
                    // stays clickable, so refresh can be called again meanwhile.
                    if (state.refreshing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = QuanemexColors.textTertiary,
                            strokeWidth = 2.dp,
                        )
                    } else {
                        Icon(
                            LucideIcons.refreshCw,
                            null,
                            tint = QuanemexColors.textSecondary,
                        )
                    }
                }
            },
        )

        // Branch order decides the fallback. Hosts win over everything, and failures then show
        // only as a trailing row. With no hosts, failedSources or error (both render the same row)
        // beat refreshing, so a failed load never shows the spinner.
        if (state.hosts.isNotEmpty()) {
            LazyColumn(
                contentPadding = LocalScreenInsets.current.lazyColumnPadding(),
                verticalArrangement = Arrangement.spacedBy(PageTokens.ROW_GAP),
            ) {
                // Keying rows by id keeps each row's composition tied to its host across
                // reordering. LazyColumn rejects duplicate keys, so ids must be unique within
                // state.hosts.
                items(state.hosts, key = { it.id }) { h ->
                    val status = state.status(h)
                    ListRow(
                        onClick = {
                            // Re-read the latest status at click time.
                            if (viewModel.state.value.status(h).canConnect) {
                                // Setting the session host starts the session overlay and, through
                                // the effect key, stops polling.
                                viewModel.selectSession(h)
                            }
                        },
                        icon = {
                            Icon(
                                LucideIcons.network,
                                null,
                                modifier = Modifier.size(14.dp),
                                tint = QuanemexColors.primary,
                            )
                        },
                        title = h.name,
                        subtitle = buildString {
                            // The subtitle joins status label, user and hostname, then the port
                            // only when sshPort is non-null. For example, user ops, hostname db1
                            // and port 2222 give "… · ops@db1:2222"; a null port gives "… ·
                            // ops@db1".
                            append("${status.labelText} · ${h.user}@${h.hostname}")
                            h.sshPort?.let { append(":$it") }
                        },
                        onClaim = { privacyHost = h },
                        onDetails = { detailsHost = h },
                    )
                }
                if (state.failedSources.isNotEmpty()) {
                    // Placed after the host items, so the failure row always appears below the
                    // last host.
                    item { FailedMacRow(state = state, onRetry = viewModel::refresh) }
                }
            }
        } else if (state.failedSources.isNotEmpty()) {
            FailedMacRow(
                state = state,
                onRetry = viewModel::refresh,
            )
        } else if (state.error != null) {
            FailedMacRow(
                state = state,
                onRetry = viewModel::refresh,
            )
        } else if (state.refreshing) {
            // Reached only when there are no hosts, no failed sources and no error, so the loading
            // arc shows just on a first, empty load.
            CompactLoadingArc(
                accessibilityLabel = stringResource(R.string.modal_loading),
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // The final case: not refreshing, nothing failed, nothing found.
            EmptyState(
                icon = LucideIcons.network,
                title = L10n.remoteMacEmptyTitle,
                subtitle = L10n.remoteMacEmptySubtitle,
                fillScreen = true,
            )
        }
    }

    // Drawn after the page so the sheet overlays it; dismissing clears the selection, which
    // removes the sheet.
    detailsHost?.let { host ->
        RemoteHostDetailsSheet(
            host = host,
            onDismiss = { detailsHost = null },
        )
    }
    // Dismissing this sheet also refreshes, so the list picks up any change made in it. The status
    // lambda reads state at call time rather than capturing one status value.
    privacyHost?.let { host ->
        PrivacyReleaseSheet(
            host = host,
            onDismiss = {
                privacyHost = null
                viewModel.refresh()
            },
            status = { state.status(host) },
            onReleasePrivacy = { viewModel.releasePrivacy(host.id) },
        )
    }
    // Drawn last, so it covers the list and any open sheet. Both callbacks clear the selection
    // first, which re-runs the visibility effect; onExit then hands control to the caller.
    selectedSession?.let { host ->
        RemoteSessionScreen(
            host = host,
            onClose = { viewModel.selectSession(null) },
            onExit = {
                viewModel.selectSession(null)
                onExit()
            },
        )
    }

}
