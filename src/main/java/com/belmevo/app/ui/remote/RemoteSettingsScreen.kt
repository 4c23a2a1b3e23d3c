/*
 * Settings screen for one remote host. It lets the user rename the host, pick a quality profile,
 * toggle clipboard sync, view recent sessions and remove the host after a confirmation dialog.
 * Local state is seeded from the host and the view model, and each user change writes back to the
 * view model. Removal progress comes from shared state looked up by host id, and a completed
 * removal sends the screen back through onBack. Status is polled every five seconds for as long as
 * the screen is composed.
 */
package com.belmevo.app.ui.remote

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.launch

/**
 * Per-Mac settings: rename, sessions, quality, clipboard sync, remove.
 */
@Composable
fun RemoteSettingsScreen(
    host: RemoteHost,
    onBack: () -> Unit,
    status: () -> RemoteHostStatus = { RemoteHostStatus.Unknown },
    privacyActive: Boolean = false,
    privacy: RemotePrivacyRow? = null,
    onReleasePrivacy: () -> Unit = {},
    viewModel: RemoteSettingsViewModel = hiltViewModel(),
) {
    // Sample the live status; a pull loop, not a stream, every 5 seconds.
    val liveStatus by produceState(status(), host.id, status) {
        // produceState restarts this loop when host.id or the status lambda changes, and cancels
        // it when the screen leaves composition.
        while (true) { value = status(); kotlinx.coroutines.delay(5_000) }
    }
    // remember has no key, so the field is seeded once and later changes to host.displayName do
    // not reset it.
    var name by remember { mutableStateOf(host.displayName) }
    // The quality and clipboard values are local copies so the radio rows and switch redraw at
    // once. Each change sets both the copy and the view model property.
    var quality by remember { mutableStateOf(viewModel.quality) }
    var clipboardSync by remember { mutableStateOf(viewModel.clipboardSync) }
    var sessions by remember { mutableStateOf<List<RemoteCloudSession>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var confirmRemove by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The removal state is shared and looked up per host, so work on other hosts leaves these
    // three values unaffected.
    val removal by viewModel.removal.state.collectAsState()
    val removed = removal.removedFor(host.id)
    val removeError = removal.errorFor(host.id)
    val removing = removal.workingFor(host.id)

    // Keyed on removed, so this fires when removal completes. It also fires on first composition
    // if the host was already removed.
    LaunchedEffect(removed) { if (removed) onBack() }
    BackHandler(onBack = onBack)
    // Sessions load once per host id. Any failure becomes an empty list, which shows the
    // no-recent-sessions text rather than an error.
    LaunchedEffect(host.id) {
        sessions = runCatching { viewModel.recent(host.id) }.getOrDefault(emptyList())
    }

    Column(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsRemoteSettingsScreen.backIcon)
            Text(L10n.remoteMacSettings, color = QuanemexColors.textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        OutlinedTextField(value = name, onValueChange = { name = it }, modifier = Modifier.fillMaxWidth(), label = ComposableSingletonsRemoteSettingsScreen.computerNameLabel)
        Spacer(Modifier.height(8.dp))
        // Enabled only for a trimmed, non-empty name that differs from the current one. For
        // example, "  Office  " against a host named "Office" trims to an equal value and stays
        // disabled. Success clears the shown error, and a failure shows its message.
        TextButton(
            onClick = { scope.launch { runCatching { viewModel.rename(host.id, name.trim()) }.onSuccess { error = null }.onFailure { error = it.message } } },
            enabled = name.trim().isNotEmpty() && name.trim() != host.displayName,
            content = ComposableSingletonsRemoteSettingsScreen.saveNameText,
        )
        // Live connection status, or the privacy notice while privacy is active.
        Text(
            when {
                // The privacy notice takes precedence over the polled status text.
                privacyActive -> L10n.remotePrivacyActive
                else -> liveStatus.discoveryTitle(L10n.isZh())
            },
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // The release control depends only on a privacy row being passed, independent of
        // privacyActive.
        if (privacy != null) {
            Spacer(Modifier.height(8.dp))
            RemotePrivacyReleaseControl(privacy, onReleasePrivacy)
            Spacer(Modifier.height(8.dp))
        }
        host.appVersion?.let { Text(it, color = QuanemexColors.textTertiary, fontSize = 12.sp) }

        Spacer(Modifier.height(20.dp))
        Text(L10n.remoteQuality, color = QuanemexColors.textPrimary, fontWeight = FontWeight.SemiBold)
        // The when is exhaustive over the three profiles, so a new profile needs a branch here to
        // compile.
        for (p in RemoteQualityProfile.pickerOrder) {
            val text = when (p) {
                RemoteQualityProfile.Responsive -> L10n.remoteQualityResponsive
                RemoteQualityProfile.Balanced -> L10n.remoteQualityBalanced
                RemoteQualityProfile.Sharp -> L10n.remoteQualitySharp
            }
            // A filled circle marks the selected profile. Tapping a row updates the local copy and
            // the view model together.
            Text(
                (if (quality == p) "● " else "○ ") + text,
                color = QuanemexColors.textPrimary,
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).clickable { quality = p; viewModel.quality = p },
            )
        }
        Text(L10n.remoteQualityFooter, color = QuanemexColors.textSecondary, fontSize = 12.sp)

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(L10n.remoteClipboardSync, color = QuanemexColors.textPrimary, fontWeight = FontWeight.SemiBold)
                Text(L10n.remoteClipboardSyncFooter, color = QuanemexColors.textSecondary, fontSize = 12.sp)
            }
            Switch(checked = clipboardSync, onCheckedChange = { clipboardSync = it; viewModel.clipboardSync = it })
        }

        Spacer(Modifier.height(20.dp))
        Text(L10n.remoteRecentSessions, color = QuanemexColors.textPrimary, fontWeight = FontWeight.SemiBold)
        if (sessions.isEmpty()) {
            Text(L10n.remoteNoRecentSessions, color = QuanemexColors.textTertiary, fontSize = 13.sp)
        } else {
            // Shows at most the first five sessions in the order returned, labelled by createdAt,
            // or by id when createdAt is null.
            sessions.take(5).forEach {
                Text("${it.createdAt ?: it.id}  ${it.state}", color = QuanemexColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp))
            }
        }
        // A rename error takes priority over a removal error, and only one of them is shown.
        val shownError = error ?: removeError
        if (shownError != null) Text(shownError, color = QuanemexColors.error, fontSize = 13.sp)

        Spacer(Modifier.height(24.dp))
        // Disabled while removal is in progress, so this button cannot start a second request.
        Button(
            onClick = { confirmRemove = true },
            enabled = !removing,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.error),
            content = ComposableSingletonsRemoteSettingsScreen.removeComputerText,
        )
    }
    }

    // Confirming closes the dialog before calling remove. Leaving the screen happens later,
    // through the removed effect.
    if (confirmRemove) {
        AlertDialog(
            onDismissRequest = { confirmRemove = false },
            confirmButton = { TextButton(onClick = { confirmRemove = false; viewModel.remove(host.id) }, content = ComposableSingletonsRemoteSettingsScreen.removeText) },
            dismissButton = { TextButton(onClick = { confirmRemove = false }, content = ComposableSingletonsRemoteSettingsScreen.cancelText) },
            title = ComposableSingletonsRemoteSettingsScreen.removeComputerTitle,
        )
    }
}
