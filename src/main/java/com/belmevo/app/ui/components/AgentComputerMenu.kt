/*
 * Shows the current work computer as a compact round button or a titled row, and lists the
 * account's computers in a dropdown when tapped. Picking a different computer opens a confirmation
 * dialog, and confirming asks SettingsViewModel to switch. Device list, work selection,
 * switch-in-progress and name revision come from the view model's flows. The menu's open flag and
 * the pending choice are local remembered state. The pending choice is tied to the account and
 * generation seen when it was made, and is checked again on confirm.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.R
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.ui.settings.ControlDevicePolicy
import com.belmevo.app.ui.settings.SettingsViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.util.Locale

/**
 * The optional onSelected callback runs only after a confirmed switch has been handed to
 * chooseWorkComputer. Dismissing, cancelling or picking the current computer does not call it.
 */
@Composable
fun AgentComputerMenu(compact: Boolean = false, prominent: Boolean = false, onSelected: () -> Unit = {}, settingsViewModel: SettingsViewModel = hiltViewModel()) {
    val loginDevices by settingsViewModel.loginDevices.collectAsState()
    val workSelection by settingsViewModel.workSelection.collectAsState()
    val controlSwitchInProgress by settingsViewModel.controlSwitchInProgress.collectAsState()
    val nameRevision by settingsViewModel.controlDeviceNameRevision.collectAsState()
    var expanded by remember { mutableStateOf(false) }
    val authenticatedAccount = workSelection.account
    val authenticationGeneration = workSelection.generation
    // Keying remember on account and generation resets the pending choice to null after a sign-in
    // change, so a dialog opened for the old session disappears.
    var pendingSwitch by remember(authenticatedAccount, authenticationGeneration) { mutableStateOf<Pair<String, String>?>(null) }
    // Reading the revision recomposes the menu when the control device is renamed.
    @Suppress("UNUSED_EXPRESSION") nameRevision
    // With a Unit key, the device load runs once when the menu enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { settingsViewModel.loadLoginDevices() }
    // This is null when the selected computer id is not among the loaded devices, for example
    // before the first load finishes.
    val selected = loginDevices.firstOrNull { it.deviceId == workSelection.computerId }
    val currentDeviceName = settingsViewModel.currentControlDeviceDisplayName()
    // A stored device name that ControlDevicePolicy treats as an IPv4 name is replaced by the
    // current control device name.
    val selectedName = selected?.deviceName?.takeUnless(ControlDevicePolicy::isIPv4Name) ?: currentDeviceName
    // When no usable name exists, the fallback text depends on whether any computer-class device
    // exists at all, including ones visibleDevices hides.
    val shownTitle = ControlDevicePolicy.computerDisplayName(selectedName).ifBlank {
        if (loginDevices.any { it.deviceClass == "computer" }) L10n.noCurrentControlComputer else L10n.noLoginComputer
    }
    val loginComputers = ControlDevicePolicy.visibleDevices(loginDevices).filter { it.deviceClass == "computer" }
    // This keeps the selected computer in the list even when visibleDevices drops it, but only if
    // its id starts with "computer-" and a usable, non-IPv4 current name is available.
    val selectedComputerFallback = selected?.takeIf {
        it.deviceClass == "computer" &&
            it.deviceId.startsWith("computer-") &&
            it !in loginComputers &&
            !currentDeviceName.isNullOrBlank() &&
            !ControlDevicePolicy.isIPv4Name(currentDeviceName)
    }
    // The selected computer is listed first, then the rest by display name, case-insensitive. For
    // example, selected "Zeta" with "beta" and "Alpha" gives Zeta, Alpha, beta.
    val computers = (loginComputers + listOfNotNull(selectedComputerFallback))
        .distinctBy { it.deviceId }
        .sortedWith(compareByDescending<LoginDevice> { it.deviceId == selected?.deviceId }.thenBy { ControlDevicePolicy.computerDisplayName(it.deviceName).lowercase(Locale.ROOT) })
    Box {
        // The compact form is a 44dp circle with only the icon. The state description still
        // exposes the title to accessibility services there.
        Row(
            (if (compact) Modifier.size(44.dp).clip(CircleShape).background(QuanemexColors.surface) else Modifier.heightIn(min = 44.dp))
                .semantics { stateDescription = shownTitle }
                .quanemexPressClickable(computers.isNotEmpty()) { expanded = true },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            Icon(painterResource(R.drawable.ic_session_desktop), if (L10n.isZh) "选择电脑" else "Choose computer", Modifier.size(if (compact) 19.dp else 20.dp), QuanemexColors.textSecondary)
            if (!compact) {
                Spacer(Modifier.width(5.dp))
                // Without fill, the weight lets the title shrink so the chevron stays visible. The
                // width is capped at 280dp or 190dp.
                Text(
                    shownTitle,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (prominent) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
                    fontSize = if (prominent) 20.sp else 12.sp,
                    fontWeight = if (prominent) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.weight(1f, fill = false).widthIn(max = if (prominent) 280.dp else 190.dp),
                )
            }
            Spacer(Modifier.width(if (compact) 3.dp else 5.dp))
            Icon(painterResource(R.drawable.ic_session_chevron_down), null, Modifier.size(8.dp), QuanemexColors.textSecondary)
        }
        // Tapping outside the menu only closes it.
        DropdownMenu(expanded, { expanded = false }) {
            // For the selected row, the usable current name wins over the stored one. A blank name
            // falls back to the first 8 characters of the id, so "computer-7f3a" shows as
            // "computer".
            computers.forEach { device ->
                val displayName = ControlDevicePolicy.computerDisplayName(
                    if (device.deviceId == selected?.deviceId && !currentDeviceName.isNullOrBlank() && !ControlDevicePolicy.isIPv4Name(currentDeviceName)) currentDeviceName else device.deviceName,
                ).ifBlank { device.deviceId.take(8) }
                // Tapping the already selected row only closes the menu. All rows are disabled
                // while a switch is in progress.
                DropdownMenuItem(
                    text = {
                        Column {
                            Text(displayName, color = QuanemexColors.textPrimary)
                            // Online status is shown only in the non-compact form.
                            if (!compact) Text(if (device.online) L10n.online else L10n.let { if (it.isZh) "离线" else "Offline" }, fontSize = 11.sp, color = QuanemexColors.textTertiary)
                        }
                    },
                    onClick = { expanded = false; if (device.deviceId != selected?.deviceId) pendingSwitch = device.deviceId to displayName },
                    trailingIcon = if (device.deviceId == selected?.deviceId) {
                        { Icon(painterResource(R.drawable.ic_session_check), null, Modifier.size(18.dp), QuanemexColors.textPrimary) }
                    } else null,
                    enabled = controlSwitchInProgress == null
                )
            }
        }
    }
    // Confirm reads the live work selection again. If the account or generation changed while the
    // dialog was open, the dialog closes without switching or calling onSelected.
    pendingSwitch?.let { (id, name) ->
        AlertDialog(
            onDismissRequest = { pendingSwitch = null },
            title = { Text(L10n.agentSwitchComputerTitle(name)) },
            text = { Text(if (L10n.isZh) "会先归档当前电脑上的上下文，再以全新上下文开始新电脑的对话。" else "The current computer context will be archived before this computer starts a new context.") },
            confirmButton = { TextButton(onClick = { pendingSwitch = null; val current = settingsViewModel.workSelection.value; if (current.account == authenticatedAccount && current.generation == authenticationGeneration) { settingsViewModel.chooseWorkComputer(id); onSelected() } }) { Text(L10n.confirm) } },
            dismissButton = { TextButton(onClick = { pendingSwitch = null }) { Text(L10n.cancel) } },
        )
    }
}
