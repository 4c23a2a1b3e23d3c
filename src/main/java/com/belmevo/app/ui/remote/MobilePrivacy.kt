/*
 * Shows the phone-side privacy-cover status of remote hosts: a status label per host, small entry
 * rows in computer lists, a bottom sheet with per-host details, and a drawn screen preview.
 * MobilePrivacyHost wraps the app content and provides the view model and an open-sheet callback
 * through composition locals. The entry composables read those locals and call the callback with a
 * MobilePrivacyTarget, which the host keeps in saveable state and shows as MobilePrivacyPanel in a
 * ModalBottomSheet. Each reader compares state.ownerUserId with the signed-in userId and swaps in
 * empty state or returns null on mismatch, so one account's hosts are not shown under another.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Null by default, so code composed outside MobilePrivacyHost gets no model: currentPrivacyHost
 * returns null and MobilePrivacyDeviceEntry draws nothing.
 */
internal val LocalMobilePrivacyModel = staticCompositionLocalOf<RemoteHostListViewModel?> { null }

/**
 * The default is a no-op, so an entry composed outside MobilePrivacyHost can still be clicked but
 * opens no sheet.
 */
private val LocalOpenMobilePrivacy = staticCompositionLocalOf<(MobilePrivacyTarget) -> Unit> {
    {}
}

/**
 * Checks run in a fixed order: a report that is not current gives unknown before anything else,
 * then an unreachable host gives offline, then any pending release state, and only then the host's
 * own privacy flags.
 */
internal fun RemoteHostListState.label(host: RemoteHost): String {
    if (!privacyCurrent(host)) {
        return L10n.MobilePrivacy.unknown
    }
    if (!host.reachable) {
        return L10n.MobilePrivacy.offline
    }
    // A release entry for the host overrides the active or inactive text; for example a current,
    // reachable host whose release entry is Waiting reads as waiting even if it still reports
    // active.
    return when (privacyReleases[host.id]) {
        is RemotePrivacyRelease.Unlocking -> L10n.MobilePrivacy.sending
        RemotePrivacyRelease.Waiting -> L10n.MobilePrivacy.waiting
        RemotePrivacyRelease.Failed -> L10n.MobilePrivacy.failed
        RemotePrivacyRelease.HostOffline -> L10n.MobilePrivacy.offline
        RemotePrivacyRelease.Released -> L10n.MobilePrivacy.released
        null -> when {
            RemoteHostPrivacy.isActive(host) -> L10n.MobilePrivacy.active
            // With no release entry, a host that is not active and lacks the
            // "local-privacy.release.v1" feature reads as unsupported rather than inactive.
            !host.hostFeatures.contains("local-privacy.release.v1") -> L10n.MobilePrivacy.unsupported
            else -> L10n.MobilePrivacy.inactive
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MobilePrivacyHost(
    model: RemoteHostListViewModel,
    foreground: Boolean,
    onLogin: () -> Unit,
    content: @Composable () -> Unit
) {
    // These saveable flags keep the open sheet and its target across recreation; the target is
    // stored as separate strings rather than as one MobilePrivacyTarget.
    var showSheet by rememberSaveable { mutableStateOf(false) }
    var selectedHostId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedComputerId by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedComputerName by rememberSaveable { mutableStateOf<String?>(null) }
    // Records which account opened the sheet, so it can be closed when the signed-in account
    // changes.
    var selectedUserId by rememberSaveable { mutableStateOf<String?>(null) }
    val account by model.account.collectAsState()

    // Re-runs whenever foreground changes, so the model always holds the latest foreground flag.
    LaunchedEffect(model, foreground) {
        model.setForeground(foreground)
    }
    // When this leaves composition or the model changes, the model is told it is in the background
    // and notices are dismissed, so nothing stays marked as shown.
    DisposableEffect(model) {
        onDispose {
            model.setForeground(false)
            model.dismissPrivacyNotices()
        }
    }
    CompositionLocalProvider(
        LocalMobilePrivacyModel provides model,
        LocalOpenMobilePrivacy provides { target ->
            selectedHostId = target.hostId
            selectedComputerId = target.computerId
            selectedComputerName = target.computerName
            selectedUserId = account.account.userId
            showSheet = true
        }
    ) {
        content()
        // Reading userId here makes it the key of the effect below, so that effect restarts on
        // every sign-in, sign-out or account switch.
        val userId = account.account.userId
        // The sheet belongs to the account that opened it.
        LaunchedEffect(userId) {
            // Example: user A opens the sheet, then user B signs in; the effect restarts, the ids
            // differ, and the sheet closes with its notices dismissed. A sheet opened while signed
            // out closes the same way after sign-in.
            if (selectedUserId != account.account.userId) {
                showSheet = false
                model.dismissPrivacyNotices()
            }
        }
        // The equality check hides the sheet in the same composition as the account change, before
        // the effect above has had a chance to run.
        if (showSheet && selectedUserId == account.account.userId) {
            ModalBottomSheet(
                onDismissRequest = {
                    showSheet = false
                    model.dismissPrivacyNotices()
                }
            ) {
                // Rebuilds the target from the saved strings; the saved user id is used only for
                // the checks above.
                MobilePrivacyPanel(
                    model = model,
                    target = MobilePrivacyTarget(selectedHostId, selectedComputerId, selectedComputerName),
                    onClose = {
                        showSheet = false
                        model.dismissPrivacyNotices()
                    },
                    onLogin = {
                        showSheet = false
                        model.dismissPrivacyNotices()
                        onLogin()
                    }
                )
            }
        }
    }
}

@Composable
internal fun currentPrivacyHost(computerId: String): MobilePrivacyComputerPolicy.CoverEntry? {
    // Returns null when no model is provided, when signed out, or when the state belongs to a
    // different user; only then does it ask for a cover entry.
    val model = LocalMobilePrivacyModel.current ?: return null
    val state by model.state.collectAsState()
    val account by model.account.collectAsState()
    if (account.account.userId == null || state.ownerUserId != account.account.userId) {
        return null
    }
    return MobilePrivacyComputerPolicy.coverEntry(state, computerId)
}

@Composable
internal fun MobilePrivacyEntry(entry: MobilePrivacyComputerPolicy.CoverEntry? = null) {
    // Draws nothing when there is no entry or the entry has no host.
    val host = entry?.host ?: return
    val language by L10n.languageFlow.collectAsState()
    val openPrivacy = LocalOpenMobilePrivacy.current
    // A 44dp touch target around a 14dp icon; the click passes only the host id, so the panel
    // looks the host up by id.
    Box(
        Modifier
            .size(44.dp)
            .clickable { openPrivacy(MobilePrivacyTarget(hostId = host.id)) }
            .semantics(mergeDescendants = true) {
                // The spoken text uses the active string for a confirmed entry and the knownActive
                // string otherwise.
                contentDescription = "${host.displayName}, ${if (entry.confirmed) L10n.MobilePrivacy.active else L10n.MobilePrivacy.knownActive}"
                role = Role.Button
            },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            LucideIcons.eyeOff,
            null,
            Modifier
                .size(14.dp)
                .alpha(if (entry.confirmed) 1f else 0.45f),
            QuanemexColors.textSecondary
        )
    }
}

@Composable
internal fun MobilePrivacyDeviceEntry(computerId: String, computerName: String?) {
    // Falls back to the computer id when the name is null or empty.
    val displayName = computerName?.takeIf { it.isNotEmpty() } ?: computerId
    val model = LocalMobilePrivacyModel.current ?: return
    val remoteState by model.state.collectAsState()
    val account by model.account.collectAsState()
    // State owned by another user is replaced with empty state, so matchingHost finds nothing and
    // the row reads inlineUnknown.
    val state = if (remoteState.ownerUserId == account.account.userId) remoteState else RemoteHostListState()
    val language by L10n.languageFlow.collectAsState()
    val host = MobilePrivacyComputerPolicy.matchingHost(state, computerId)
    // Active needs all of these: a matched host, a current report, reachability and an active
    // privacy flag.
    val active = host != null && state.privacyCurrent(host) && host.reachable && RemoteHostPrivacy.isActive(host)
    // The first matching case wins. An offline host shows inlineOffline even with a pending
    // release, and a release entry shows the full label text. Without a release, active shows
    // inlineActive, a release-capable host shows inlineInactive, and any other current host shows
    // unsupported. No host or no current report gives inlineUnknown.
    val label = when {
        host != null && state.privacyCurrent(host) && !host.reachable -> L10n.MobilePrivacy.inlineOffline
        host != null && state.privacyCurrent(host) && state.privacyReleases[host.id] != null -> state.label(host)
        host != null && state.privacyCurrent(host) && active -> L10n.MobilePrivacy.inlineActive
        host != null && state.privacyCurrent(host) && host.hostFeatures.contains("local-privacy.release.v1") -> L10n.MobilePrivacy.inlineInactive
        host != null && state.privacyCurrent(host) -> L10n.MobilePrivacy.unsupported
        else -> L10n.MobilePrivacy.inlineUnknown
    }
    val openPrivacy = LocalOpenMobilePrivacy.current
    Row(
        Modifier
            .padding(start = 48.dp, end = 16.dp)
            .fillMaxWidth()
            .heightIn(min = 44.dp)
            .clickable { openPrivacy(MobilePrivacyTarget(host?.id, computerId, displayName)) }
            .semantics(mergeDescendants = true) {
                contentDescription = "$displayName, $label, ${L10n.MobilePrivacy.viewStatus}"
                role = Role.Button
            },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The crossed-out eye appears only when active is true.
        Icon(
            if (active) LucideIcons.eyeOff else LucideIcons.eye,
            null,
            Modifier.size(13.dp),
            QuanemexColors.textSecondary
        )
        Text(
            label,
            Modifier.weight(1f),
            color = QuanemexColors.textSecondary,
            fontSize = 12.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(L10n.MobilePrivacy.viewStatus, color = QuanemexColors.textTertiary, fontSize = 11.sp)
        Icon(LucideIcons.AutoMirrored.chevronRight, null, Modifier.size(10.dp), QuanemexColors.textTertiary)
    }
}

@Composable
private fun MobilePrivacyPanel(
    model: RemoteHostListViewModel,
    target: MobilePrivacyTarget,
    onClose: () -> Unit,
    onLogin: () -> Unit
) {
    val remoteState by model.state.collectAsState()
    val account by model.account.collectAsState()
    // Same ownership check as the entries, so the panel never lists another user's hosts.
    val state = if (remoteState.ownerUserId == account.account.userId) remoteState else RemoteHostListState()
    val language by L10n.languageFlow.collectAsState()
    // With a host id the list is filtered by id. Without one it holds at most the single host
    // matchingHost finds for the computer id.
    val hosts = target.hostId?.let { hostId ->
        state.hosts.filter { it.id == hostId }
    } ?: listOfNotNull(MobilePrivacyComputerPolicy.matchingHost(state, target.computerId))
    val refreshFailed = rememberSaveable { mutableStateOf(false) }

    // Keyed on the model, so a refresh starts each time the panel enters composition, which
    // happens each time the sheet opens.
    LaunchedEffect(model) {
        model.refresh()
    }

    if (refreshFailed.value) {
        AlertDialog(
            onDismissRequest = { refreshFailed.value = false },
            confirmButton = { TextButton({ refreshFailed.value = false }, content = ComposableSingletonsMobilePrivacy.refreshFailedCloseText) },
            title = { Text(L10n.MobilePrivacy.refreshFailedTitle) },
            text = { Text(L10n.MobilePrivacy.refreshFailed) }
        )
    }
    Column(
        Modifier
            .fillMaxWidth()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                L10n.MobilePrivacy.title,
                Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            TextButton(onClose, content = ComposableSingletonsMobilePrivacy.closeText)
        }
        // weight(1f) lets the list take the height left under the title row.
        LazyColumn(
            Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            // Branch order matters: signed out shows a login prompt, a host id with no match shows
            // the unavailable item, a computer with no matching host shows loading or a check-now
            // button, and only otherwise are hosts listed.
            if (account.account.userId == null) {
                item {
                    Text(L10n.MobilePrivacy.signedOut)
                    TextButton(onLogin, content = ComposableSingletonsMobilePrivacy.loginText)
                }
            } else if (target.hostId != null && hosts.isEmpty()) {
                // A requested host id that is missing from the state is treated as unavailable,
                // while a computer without a match may still be waiting for its first load.
                item(content = ComposableSingletonsMobilePrivacy.unavailableItem)
            } else if (hosts.isEmpty()) {
                item {
                    target.computerName?.let {
                        Text(it, fontWeight = FontWeight.SemiBold)
                    }
                    // While the state reports loading, a spinner replaces the unknown text and the
                    // check-now button.
                    if (state.showsLoading) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(Modifier.size(20.dp))
                            Spacer(Modifier.width(12.dp))
                            Text(L10n.MobilePrivacy.loading)
                        }
                    } else {
                        Text(L10n.MobilePrivacy.inlineUnknown)
                        TextButton({ model.refresh() }) {
                            Text(L10n.MobilePrivacy.checkNow)
                        }
                    }
                }
            } else {
                item { Text(L10n.MobilePrivacy.computerHeading, fontWeight = FontWeight.SemiBold) }
                // Keyed by host id so items keep their state across refreshes.
                // Receives the already filtered state, so another user's hosts are never previewed.
                val item = MobilePrivacyHostItem(hosts, model, state)
                items(hosts.size, key = { hosts[it].id }) { index -> item(this, index) }
            }
            // The refresh button shows for any signed-in user whatever branch ran above; it is
            // disabled and shows an inline spinner while a refresh is running.
            if (account.account.userId != null) {
                item {
                    TextButton(
                        { model.refresh() },
                        enabled = !state.refreshing
                    ) {
                        if (state.refreshing) {
                            CircularProgressIndicator(Modifier.size(16.dp))
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(L10n.MobilePrivacy.refresh)
                    }
                }
            }
        }
    }
}

// A current, reachable report is confirmed; otherwise fall back to the last observation.
internal fun RemoteHostListState.previewScreen(host: RemoteHost): PreviewScreen {
    // A report counts as confirmed only if it is current and the host is reachable; otherwise the
    // preview relies on the stored observation.
    val confirmed = privacyCurrent(host) && host.reachable
    if (confirmed) {
        // A release in progress is checked before the host's active flag, so the preview stays
        // covered and shows a spinner until the release state changes.
        if (privacyReleases[host.id] is RemotePrivacyRelease.Unlocking) {
            return PreviewScreen.Covered(confirmed = true, releasing = true)
        }
        return if (RemoteHostPrivacy.isActive(host)) {
            PreviewScreen.Covered(confirmed = true, releasing = false)
        } else {
            PreviewScreen.Visible(confirmed = true)
        }
    }

    // Example: an unreachable host whose last observation was active gives Covered(confirmed =
    // false), drawn dimmed. A host with no observation at all gives Unknown.
    return when (lastPrivacyObservations[host.id]?.active) {
        true -> PreviewScreen.Covered(confirmed = false, releasing = false)
        false -> PreviewScreen.Visible(confirmed = false)
        null -> PreviewScreen.Unknown
    }
}

@Composable
internal fun MobilePrivacyScreenPreview(
    model: RemoteHostListViewModel,
    host: RemoteHost,
    screen: PreviewScreen
) {
    val account by model.account.collectAsState()
    // Keyed on account, host id and cover hash. The value is reset to null before loading, so an
    // older image from another account or host is not shown while model.cover runs.
    val cover by produceState<ByteArray?>(null, account.account, host.id, host.coverSha256) {
        value = null
        value = model.cover(host)
    }
    // The empty clearAndSetSemantics block hides the whole preview drawing from accessibility
    // services.
    Column(
        Modifier
            .fillMaxWidth()
            .clearAndSetSemantics { },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 1.6 aspect-ratio screen at most 340dp wide inside a 5dp bezel; at full width the outer
        // box is 212.5dp tall.
        BoxWithConstraints(
            Modifier
                .widthIn(max = 340.dp)
                .fillMaxWidth()
                .aspectRatio(1.6f)
                .background(Color(0xFF1C1C1E), RoundedCornerShape(10.dp))
                .padding(5.dp)
                .clip(RoundedCornerShape(4.dp))
        ) {
            // These are the bounds after the bezel padding, for example 330dp wide at full width,
            // and they scale the hint text below.
            val width = maxWidth
            val height = maxHeight
            when (screen) {
                is PreviewScreen.Covered -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .alpha(if (screen.confirmed) 1f else 0.55f)
                            .background(Color.Black),
                        Alignment.TopStart
                    ) {
                        // The bottom padding is 7% of the screen height. The font size is 2.8% of
                        // the width clamped to 7–10sp: 330dp gives about 9.2sp, and 200dp gives
                        // 5.6, raised to 7sp.
                        Text(
                            L10n.MobilePrivacy.coverHint,
                            Modifier
                                .align(Alignment.BottomCenter)
                                .padding(start = 12.dp, end = 12.dp, bottom = height * 0.07f),
                            color = Color.White.copy(alpha = 0.42f),
                            fontSize = (width * 0.028f).value.coerceIn(7f, 10f).sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        if (screen.releasing) {
                            CircularProgressIndicator(
                                Modifier
                                    .align(Alignment.Center)
                                    .size(20.dp),
                                color = Color.White,
                                strokeWidth = 2.dp
                            )
                        }
                    }
                }
                is PreviewScreen.Visible -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .alpha(if (screen.confirmed) 1f else 0.55f)
                            .background(Color(0xFF333333)),
                        Alignment.TopStart
                    ) {
                        // Until cover bytes arrive, or when none exist, a monitor icon stands in
                        // for the image.
                        if (cover == null) {
                            Icon(
                                LucideIcons.monitor,
                                null,
                                Modifier
                                    .align(Alignment.Center)
                                    .size(22.dp),
                                Color.White.copy(alpha = 0.5f)
                            )
                        } else {
                            // Coil decodes the cover bytes and crops them to fill the screen;
                            // unconfirmed previews are also turned fully grayscale by a
                            // zero-saturation matrix.
                            AsyncImage(
                                cover,
                                null,
                                Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                colorFilter = if (screen.confirmed) null else {
                                    ColorFilter.colorMatrix(ColorMatrix().apply { setToSaturation(0f) })
                                }
                            )
                        }
                    }
                }
                // Unknown is never dimmed and always shows only the monitor icon.
                PreviewScreen.Unknown -> {
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Color(0xFF333333)),
                        Alignment.TopStart
                    ) {
                        Icon(
                            LucideIcons.monitor,
                            null,
                            Modifier
                                .align(Alignment.Center)
                                .size(22.dp),
                            Color.White.copy(alpha = 0.5f)
                        )
                    }
                }
            }
        }
        // The neck and base below the screen complete the monitor drawing.
        Box(
            Modifier
                .size(34.dp, 12.dp)
                .background(Color(0xFFC7C7C7))
        )
        Box(
            Modifier
                .size(78.dp, 4.dp)
                .background(Color(0xFFB8B8B8), RoundedCornerShape(2.dp))
        )
    }
}
