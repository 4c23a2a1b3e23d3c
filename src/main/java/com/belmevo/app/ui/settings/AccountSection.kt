/*
 * Builds the account settings page: a scrolling column of cards whose data comes from the settings
 * and two-factor view models. It triggers those loads once per view model and then renders each
 * card from the view models' state flows. When asked to, it waits for the login-devices block to
 * report its position, scrolls there and then calls back. Row taps either open other screens
 * through callbacks or start view model actions. Destructive actions (deleting the account,
 * signing out a device, switching the control computer) go through local confirmation state and a
 * dialog first.
 */
package com.belmevo.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.first

/**
 * The "Account & Cloud" page: usage statistics, two-factor status, the password, the signed-in
 * devices and the computer to control, the computer link, and deleting the account. When
 * [scrollToLoginDevices] is set it scrolls to the devices and reports them painted once.
 */
@Composable
fun AccountSection(
    viewModel: SettingsViewModel,
    onBack: () -> Unit,
    scrollToLoginDevices: Boolean,
    onLoginDevicesPainted: suspend () -> Unit,
    onOpenTwoFactor: () -> Unit,
    onOpenComputerLink: () -> Unit,
    onOpenSecurityAlert: () -> Unit,
    twoFactor: TwoFactorStatusViewModel = hiltViewModel(),
) {
    // The value is unused; collecting it only makes the page recompose when the language changes,
    // so the L10n strings are read again.
    L10n.languageFlow.collectAsState()
    BackHandler(onBack = onBack)
    val scroll = rememberScrollState()
    // -1 means "not yet positioned"; the scroll effect waits for any value of 0 or more.
    var devicesY by remember { mutableIntStateOf(-1) }
    val stats by viewModel.accountStats.collectAsState()
    val statsFailed by viewModel.accountStatsFailed.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    var confirmDelete by rememberSaveable { mutableStateOf(false) }

    // Keyed on the view model, so the four loads run once per view model instance, not on every
    // recomposition.
    LaunchedEffect(viewModel) {
        viewModel.loadAccountStats()
        viewModel.loadLoginDevices()
        viewModel.loadPasswordCapability()
        twoFactor.reload()
    }
    // Runs only when the flag is true. It suspends until the devices block has been laid out,
    // scrolls there and then reports the block as painted, in that order.
    LaunchedEffect(scrollToLoginDevices) {
        if (!scrollToLoginDevices) return@LaunchedEffect
        // The y is measured inside the scrolled column, so it can serve directly as the scroll
        // offset.
        val y = snapshotFlow { devicesY }.first { it >= 0 }
        scroll.animateScrollTo(y)
        onLoginDevicesPainted()
    }

    Column(Modifier.fillMaxSize().background(QuanemexColors.background)) {
        DetailHeader(L10n.settingsAccountCloud, onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(scroll).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            UsageStatsCard(stats, statsFailed)

            AccountPageSectionHeader(L10n.TwoFactor.title)
            TwoFactorStatusCard(twoFactor, onOpenTwoFactor)
            CardDark { SettingsRow(L10n.SecurityAlert.reviewTitle, onClick = onOpenSecurityAlert) }

            AccountPageSectionHeader(L10n.changePassword)
            PasswordCard(viewModel)

            // The box groups the header with the card, so the measured position marks the top of
            // the section header.
            Box(Modifier.onGloballyPositioned { devicesY = it.positionInParent().y.toInt() }) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AccountPageSectionHeader(L10n.loginDevicesTitle)
                    LoginDevicesCard(viewModel)
                }
            }

            AccountPageSectionHeader(L10n.ComputerLink.title)
            ComputerLinkCard(viewModel, onOpenComputerLink)

            AccountPageSectionHeader(L10n.deleteAccount)
            // The delete row is disabled while the view model reports loading; tapping it only
            // opens the confirmation.
            CardDark {
                SettingsRow(
                    L10n.deleteAccount, L10n.deleteAccountSubtitle,
                    titleColor = QuanemexColors.error, enabled = !isLoading,
                ) { confirmDelete = true }
            }
            Spacer(Modifier.height(24.dp))
        }
    }

    // The dialog closes before deleteAccount is called, so the request is made once and the dialog
    // is gone while it runs.
    if (confirmDelete) DeleteAccountDialog(
        onConfirm = {
            confirmDelete = false
            viewModel.deleteAccount()
        },
        onDismiss = { confirmDelete = false },
    )
}

/**
 * Maps each two-factor load state to one card. The "on" and "off" rows open the two-factor screen,
 * a failure offers a retry that calls reload, and an unsupported account gets a row with no
 * action.
 */
@Composable
private fun TwoFactorStatusCard(twoFactor: TwoFactorStatusViewModel, onOpen: () -> Unit) {
    val load by twoFactor.load.collectAsState()
    val singletons = `ComposableSingletons$AccountSection`
    when (val state = load) {
        TwoFactorLoad.Loading -> CardDark(content = singletons.`lambda$-2143679732`)
        is TwoFactorLoad.On -> CardDark { SettingsRow(L10n.TwoFactor.statusOn(state.name), onClick = onOpen) }
        // When off, both the row and its trailing button open the two-factor screen.
        TwoFactorLoad.Off -> CardDark {
            SettingsRow(L10n.TwoFactor.statusOff, trailing = {
                TextButton(onClick = onOpen) { singletons.`lambda$-1263955735`() }
            }, onClick = onOpen)
        }
        TwoFactorLoad.Failed -> CardDark {
            SettingsRow(L10n.TwoFactor.statusFailed, trailing = {
                TextButton(onClick = twoFactor::reload, content = singletons.`lambda$2035877612`)
            })
        }
        TwoFactorLoad.Unsupported -> CardDark { SettingsRow(L10n.TwoFactor.unsupported) }
    }
}

/** Change the password (current one first), or set one when the account signs in without. */
@Composable
private fun PasswordCard(viewModel: SettingsViewModel) {
    // open survives recreation through rememberSaveable, but the three fields use remember, so
    // typed passwords are not saved and start empty again after recreation.
    val capability by viewModel.passwordCapability.collectAsState()
    val form by viewModel.passwordForm.collectAsState()
    var open by rememberSaveable { mutableStateOf(false) }
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    val singletons = `ComposableSingletons$AccountSection`
    // Set mode applies when the account has no password: the current-password field is hidden and
    // setLoginPassword is used.
    val setting = capability == PasswordCapability.NO_PASSWORD
    CardDark {
        // While the capability is unknown, only a spinner is shown and the rest of the card is
        // skipped.
        if (capability == PasswordCapability.UNKNOWN) {
            Box(Modifier.padding(16.dp)) { SmallProgress() }
            return@CardDark
        }
        SettingsRow(
            if (setting) L10n.setLoginPassword else L10n.changePassword,
            if (setting) L10n.setLoginPasswordSubtitle else L10n.changePasswordSubtitle,
        ) {
            // Every toggle clears the previous submit status, so an old success or failure message
            // is not shown when the form reopens.
            viewModel.resetPasswordForm()
            open = !open
        }
        if (!open) return@CardDark
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            val fieldModifier = Modifier.fillMaxWidth()
            val hidden = PasswordVisualTransformation()
            val keyboard = KeyboardOptions(keyboardType = KeyboardType.Password)
            if (!setting) OutlinedTextField(current, { current = it }, fieldModifier, label = singletons.`lambda$1124070778`,
                visualTransformation = hidden, keyboardOptions = keyboard, singleLine = true)
            OutlinedTextField(next, { next = it }, fieldModifier, label = singletons.`lambda$-900812943`,
                visualTransformation = hidden, keyboardOptions = keyboard, singleLine = true)
            OutlinedTextField(confirm, { confirm = it }, fieldModifier, label = singletons.`lambda$1529937522`,
                visualTransformation = hidden, keyboardOptions = keyboard, singleLine = true)
            // The length check comes first. For example, next "abc" with confirm "abd" shows "too
            // short", not "mismatch". Empty fields produce no message.
            val problem = when {
                next.isNotEmpty() && next.length < 8 -> L10n.changePasswordTooShort
                confirm.isNotEmpty() && confirm != next -> L10n.changePasswordMismatch
                else -> null
            }
            // A local input problem hides the server's status. Done without a message falls back
            // to the generic success text.
            val message = problem ?: when (val f = form) {
                is PasswordFormStatus.Failed -> f.message
                is PasswordFormStatus.Done -> f.message ?: L10n.changePasswordSuccess
                else -> null
            }
            message?.let { Text(it, color = if (problem != null || form is PasswordFormStatus.Failed) QuanemexColors.error else QuanemexColors.success, fontSize = 12.sp) }
            val submitting = form is PasswordFormStatus.Submitting
            // Example: in change mode, matching 8-character passwords with an empty current field
            // still leave the button disabled.
            val ready = problem == null && next.length >= 8 && confirm == next && (setting || current.isNotEmpty())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // Cancel is disabled while submitting; otherwise it closes the form and clears its
                // status.
                TextButton(onClick = { open = false; viewModel.resetPasswordForm() }, enabled = !submitting, content = singletons.`lambda$462503012`)
                TextButton(
                    onClick = {
                        if (setting) viewModel.setLoginPassword(next) else viewModel.changePassword(current, next)
                        current = ""; next = ""; confirm = ""
                    },
                    enabled = ready && !submitting,
                ) {
                    if (submitting) SmallProgress() else Text(if (setting) L10n.setPasswordSubmit else L10n.changePasswordSubmit)
                }
            }
        }
    }
}

/** Signed-in devices grouped as the control computer, other computers and phones; each can be
 *  signed out, and another computer can be chosen to control. */
@Composable
private fun LoginDevicesCard(viewModel: SettingsViewModel) {
    val devices by viewModel.loginDevices.collectAsState()
    val loading by viewModel.loginDevicesLoading.collectAsState()
    val error by viewModel.loginDevicesError.collectAsState()
    val hasLoaded by viewModel.loginDevicesHasSuccessfulLoad.collectAsState()
    val revoking by viewModel.revokeInProgress.collectAsState()
    val switching by viewModel.controlSwitchInProgress.collectAsState()
    val preference by viewModel.controlDevicePreference.collectAsState()
    var revokeTarget by remember { mutableStateOf<LoginDevice?>(null) }
    var switchTarget by remember { mutableStateOf<LoginDevice?>(null) }
    val singletons = `ComposableSingletons$AccountSection`
    // Groups come from ControlDevicePolicy.present and decide which section each device shows
    // under.
    val groups = ControlDevicePolicy.present(devices)

    CardDark {
        // At most one placeholder is shown, and only while the list is empty: loading comes first,
        // then an error with retry, then "empty" once a load has succeeded.
        when {
            loading && devices.isEmpty() -> Box(Modifier.padding(16.dp)) { SmallProgress() }
            // error is a delegated property, so it can't be smart-cast; the elvis only satisfies
            // the type.
            error != null && devices.isEmpty() -> SettingsRow(error ?: "", trailing = {
                TextButton(onClick = viewModel::loadLoginDevices, content = singletons.`lambda$2010623262`)
            })
            hasLoaded && devices.isEmpty() -> SettingsRow(L10n.loginDevicesEmpty)
        }
        // When devices are already listed, an error appears as a red line above them instead of
        // replacing them.
        error?.takeIf { devices.isNotEmpty() }?.let { Text(it, Modifier.padding(horizontal = 16.dp), QuanemexColors.error, 12.sp) }
        // Only non-empty groups get a title. The current control computer always comes first, then
        // other computers, then phones and tablets.
        val rows = buildList {
            groups.currentComputer?.let { add(L10n.currentControlComputer to listOf(it)) }
            if (groups.otherComputers.isNotEmpty()) add(L10n.otherComputers to groups.otherComputers)
            if (groups.phonesAndTablets.isNotEmpty()) add(L10n.phonesAndTablets to groups.phonesAndTablets)
        }
        for ((label, group) in rows) {
            SectionTitle(label)
            for (device in group) {
                LoginDeviceRow(
                    device = device,
                    isCurrentControl = device == groups.currentComputer,
                    busy = device.deviceId in revoking || switching == device.deviceId,
                    onSwitch = if (device in groups.otherComputers) ({ switchTarget = device }) else null,
                    onRevoke = { revokeTarget = device },
                )
                RowDivider()
            }
        }
    }

    // For this device the dialog is worded as a sign-out, for any other device as a removal; the
    // target is cleared before the call.
    revokeTarget?.let { device ->
        ConfirmTextDialog(
            title = if (device.isThisDevice) L10n.revokeThisDevice else L10n.revokeOtherDevice,
            body = device.deviceName ?: L10n.loginDeviceUnknownName,
            confirm = if (device.isThisDevice) L10n.signOut else L10n.revokeOtherDevice,
            onConfirm = {
                revokeTarget = null
                viewModel.revokeLoginDevice(device.deviceId, device.isThisDevice, null)
            },
            onDismiss = { revokeTarget = null },
        )
    }
    switchTarget?.let { device ->
        val name = ControlDevicePolicy.computerDisplayName(device.deviceName)
        // The action is chosen from whether a current control device is already set, which decides
        // if the button reads "switch" or "use this computer".
        val action = ControlDevicePolicy.chooseComputerAction(preference?.currentControlDeviceId != null)
        AlertDialog(
            onDismissRequest = { switchTarget = null },
            title = { Text(L10n.switchControlComputer) },
            text = { Text(L10n.switchControlComputerMessage(name)) },
            confirmButton = {
                TextButton(onClick = {
                    switchTarget = null
                    viewModel.switchControlComputer(device.deviceId)
                }) { Text(if (action == ControlDeviceAction.SWITCH) L10n.switchComputer else L10n.useThisComputer) }
            },
            dismissButton = { TextButton(onClick = { switchTarget = null }, content = singletons.`lambda$1612656636`) },
        )
    }
}

@Composable
private fun LoginDeviceRow(
    device: LoginDevice,
    isCurrentControl: Boolean,
    busy: Boolean,
    onSwitch: (() -> Unit)?,
    onRevoke: () -> Unit,
) {
    // Computers go through the policy's display name; other devices use their own name, or an
    // "unknown" label when it is null.
    val name = if (device.isComputer()) ControlDevicePolicy.computerDisplayName(device.deviceName)
    else device.deviceName ?: L10n.loginDeviceUnknownName
    // Null parts are dropped. A missing last-seen time becomes "never seen", and the
    // current-control mark is appended last, e.g. "Android · 2.1 · Last active … · Current
    // control".
    val detail = listOfNotNull(
        device.platform,
        device.appVersion,
        device.lastSeenAt?.let { "${L10n.loginDeviceLastActivePrefix}$it" } ?: L10n.loginDeviceNeverSeen,
        L10n.currentControl.takeIf { isCurrentControl },
    ).joinToString(" · ")
    SettingsRow(name, detail, trailing = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This device gets a badge before the buttons.
            if (device.isThisDevice) Surface(shape = RoundedCornerShape(6.dp), color = QuanemexColors.accentSoft,
                content = `ComposableSingletons$AccountSection`.`lambda$1337179087`)
            // While busy, a spinner replaces both buttons, so the same device can't be switched or
            // signed out twice.
            if (busy) SmallProgress() else {
                onSwitch?.let { TextButton(onClick = it) { Text(L10n.switchComputer) } }
                TextButton(onClick = onRevoke) { Text(L10n.delete, color = QuanemexColors.error) }
            }
        }
    })
}

@Composable
private fun ComputerLinkCard(viewModel: SettingsViewModel, onOpen: () -> Unit) {
    val entries by viewModel.computerLinkEntries.collectAsState()
    val failed by viewModel.computerLinkLoadFailed.collectAsState()
    CardDark {
        // The subtitle lists all linked computer names separated by commas, or a "no computers"
        // line when there are none.
        SettingsRow(
            L10n.ComputerLink.title,
            if (entries.isEmpty()) L10n.ComputerLink.noComputers else entries.joinToString(", ") { it.name },
            onClick = onOpen,
        )
        // A load failure adds a separate row with a retry button under the summary, so the summary
        // stays visible.
        if (failed) SettingsRow(L10n.ComputerLink.loadFailed, trailing = {
            TextButton(onClick = viewModel::reloadComputerLink, content = `ComposableSingletons$AccountSection`.`lambda$1435625319`)
        })
    }
}

/** Deleting the account asks for the word DELETE first. */
@Composable
private fun DeleteAccountDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The typed text is remembered only while the dialog is shown, so each new confirmation starts
    // empty.
    var typed by remember { mutableStateOf("") }
    val singletons = `ComposableSingletons$AccountSection`
    AlertDialog(
        onDismissRequest = onDismiss,
        title = singletons.`lambda$-802981888`,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L10n.deleteAccountConfirm)
                // The confirm button is enabled only when the trimmed input equals DELETE exactly
                // and case-sensitively: " DELETE " passes, "delete" does not.
                OutlinedTextField(typed, { typed = it }, Modifier.fillMaxWidth(), label = singletons.`lambda$-1047783471`, singleLine = true)
            }
        },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = typed.trim() == "DELETE") {
                Text(L10n.deleteForever, color = QuanemexColors.error)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = singletons.`lambda$-1128918725`) },
    )
}
