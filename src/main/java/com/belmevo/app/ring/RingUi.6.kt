/*
 * Renders the ring screen: status text for the link and active slot, buttons for adding, pairing
 * checks, recovery, a vibration test, link-file import, cancelling the connection and scanning,
 * and a diagnostics line that can be copied. State flows from the view model are collected for
 * display, while local remembered flags decide which dialog is open. Buttons either call the ring
 * directly or first capture the current account (and, for import, the bound address) and then open
 * a dialog or the file picker. The recovery and add dialogs compare the live account with the
 * captured one before they touch the ring.
 */
package com.belmevo.app.ring

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.ButtonVariant
import com.belmevo.app.ui.theme.QuanemexButton
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
fun RingAddSection(vm: RingViewModel) {
    // Account the open dialog was raised for; its actions only run while it is still the active one.
    var account by remember { mutableStateOf(vm.account.value) }
    // Each flow is collected as Compose state, so a new emission recomposes whichever parts of the
    // screen read that value.
    val linkState = vm.link.collectAsState()
    val activeSlotState = vm.activeSlot.collectAsState()
    val slotOverviewState = vm.slotOverview.collectAsState()
    val migrationState = vm.migration.collectAsState()
    val discoveredState = vm.discovered.collectAsState()
    val discoveringState = vm.discovering.collectAsState()
    val pairRequestState = vm.pairRequest.collectAsState()
    val clipboard = LocalClipboardManager.current

    // addDialog and pendingAddress together make a two-step dialog: true with null shows the ring
    // list, true with an address shows the confirm step. Every way out of the dialog resets both.
    var addDialog by remember { mutableStateOf(false) }
    var pendingAddress by remember { mutableStateOf<String?>(null) }
    var showPair by remember { mutableStateOf(false) }
    // Keyed on the request value, so each new non-null request opens the pair dialog. A later null
    // does not close it; only onDismiss clears showPair.
    LaunchedEffect(pairRequestState.value) {
        if (pairRequestState.value != null) showPair = true
    }
    // Non-null means the recovery dialog is open. It holds the hardware text captured when the
    // button was pressed, so later migration updates change neither the shown text nor what is
    // erased.
    var migrationText by remember { mutableStateOf<String?>(null) }
    // Both are filled in just before the picker launches and are read in the result callback.
    var linkAccount by remember { mutableStateOf("") }
    var boundAddress by remember { mutableStateOf<String?>(null) }
    var pulseTesting by remember { mutableStateOf(false) }
    // Imports the picked file for the account and ring captured when the picker was opened.
    val linkFileLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) vm.importRingLink(uri, linkAccount, boundAddress)
    }

    Column(
        Modifier.fillMaxSize().padding(14.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // UNBOUND shows the intro text. Every other link state shows the active slot label
        // instead.
        if (linkState.value == RingManager.Link.UNBOUND) {
            Text(L10n.ringIntro)
        } else {
            Text("${L10n.ringActiveSlot}: ${vm.activeSlotLabel(activeSlotState.value)}", color = QuanemexColors.textSecondary)
        }

        // Slot 1 is labelled Phone and any other value is labelled Mac, so 0 and 2 both read as
        // Mac.
        val slot = activeSlotState.value
        Surface {
            Column(Modifier.padding(12.dp)) {
                Text(if (slot == 1) "Phone" else "Mac", color = QuanemexColors.textPrimary)
                // detail gets the slot, whether the link is READY, and the language flag. While
                // the overview is null, fixed fallback text is shown.
                Text(
                    slotOverviewState.value?.detail(slot, linkState.value == RingManager.Link.READY, L10n.isZh)
                        ?: if (L10n.isZh) "\u7ed1\u5b9a\u4fe1\u606f\u5c1a\u672a\u8bfb\u53d6\uff1b\u8bf7\u901a\u8fc7\u6212\u6307\u4e0a\u7684\u62e8\u6746\u9009\u6863"
                        else "Binding information not yet received; select with the physical switch",
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }

        QuanemexButton(
            text = L10n.ringAdd,
            variant = ButtonVariant.PRIMARY,
        ) {
            // Snapshot taken when the dialog opens; the confirm button compares against it.
            account = vm.account.value
            addDialog = true
        }

        // Pairing controls appear only once a link exists. PairDialog below is always composed and
        // is shown only through its show flag.
        if (linkState.value != RingManager.Link.UNBOUND) {
            Text(
                if (L10n.isZh) "戒指配对绑定" else "Device pairing",
                color = QuanemexColors.textSecondary,
                fontSize = 12.sp,
            )
            QuanemexButton(
                text = if (L10n.isZh) "校验本机配对绑定" else "Verify this-phone pairing",
                variant = ButtonVariant.SECONDARY,
            ) {
                showPair = true
            }
        }

        PairDialog(
            vm = vm,
            show = showPair,
            onDismiss = { showPair = false },
        )

        QuanemexButton(
            text = L10n.ringRecovery,
            variant = ButtonVariant.SECONDARY,
        ) {
            account = vm.account.value
            // If hardware is null, let below shows no dialog.
            migrationText = migrationState.value.hardware
        }

        // Enabled only when the link is not UNBOUND. The click sends the pulse and opens an info
        // dialog right away, without waiting for any result.
        Button(
            enabled = linkState.value != RingManager.Link.UNBOUND,
            onClick = {
                vm.ring.testPulse()
                pulseTesting = true
            },
            colors = ButtonDefaults.buttonColors(
                containerColor = QuanemexColors.primary,
                disabledContainerColor = QuanemexColors.textTertiary,
            ),
        ) { Text(if (L10n.isZh) "戒指震动测试" else "Test ring vibration") }

        QuanemexButton(
            text = L10n.ringLinkFile,
            variant = ButtonVariant.SECONDARY,
        ) {
            // Capture comes before launch, so the callback sees the account and address from the
            // moment of picking, even if they change while the picker is open.
            linkAccount = vm.account.value
            boundAddress = vm.ring.boundAddress
            linkFileLauncher.launch(arrayOf("*/*"))
        }

        QuanemexButton(
            text = L10n.ringCancelConnection,
            variant = ButtonVariant.SECONDARY,
        ) { vm.ring.cancelConnection() }

        // Label and action both follow discoveringState, so the button toggles between starting
        // and stopping discovery.
        QuanemexButton(
            text = if (discoveringState.value) L10n.ringStopScan else L10n.ringScan,
            variant = ButtonVariant.SECONDARY,
        ) {
            if (discoveringState.value) {
                vm.ring.stopDiscovery()
            } else {
                vm.ring.startDiscovery()
            }
        }

        val diagnostics = "${L10n.ringDiagnostics}: ${vm.ring.lastEvent}"
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // Display is capped at 8 lines, but Copy puts the full string on the clipboard, prefix
            // included.
            Text(diagnostics, Modifier.weight(1f), color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 8)
            TextButton(onClick = { clipboard.setText(AnnotatedString(diagnostics)) }) { Text(L10n.ringCopy) }
        }
    }

    if (pulseTesting) {
        AlertDialog(
            onDismissRequest = { pulseTesting = false },
            title = { Text(L10n.ringPulseTest) },
            confirmButton = {
                TextButton(onClick = { pulseTesting = false }) { Text(L10n.ringDismiss) }
            },
        )
    }

    // The captured hardware string is the exact value passed to the erase call.
    migrationText?.let { hardware ->
        AlertDialog(
            onDismissRequest = { migrationText = null },
            confirmButton = {
                TextButton(onClick = {
                    migrationText = null
                    if (vm.account.value == account) {
                        // Erases only if the active account is still the one the dialog was
                        // opened for. Otherwise the dialog just closes.
                        vm.ring.confirmRecoveryErase(hardware)
                    }
                }) { Text(L10n.ringRecoveryErase) }
            },
            dismissButton = {
                TextButton(onClick = { migrationText = null }) { Text(L10n.ringCancel) }
            },
            text = { Text(hardware + "\n\n" + L10n.ringRecoveryWarning) },
        )
    }

    if (addDialog) {
        AlertDialog(
            onDismissRequest = { addDialog = false; pendingAddress = null },
            title = { Text(L10n.ringAdd) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With no address picked, the list step is shown. Once an address is picked,
                    // the warning and that address are shown.
                    if (pendingAddress == null) {
                        Text(L10n.ringAddGuide, fontSize = 13.sp)
                        // discoveredState is collected, so the list fills in live while the dialog
                        // stays open.
                        if (discoveredState.value.isEmpty()) {
                            Text(L10n.ringNoRing, color = QuanemexColors.textTertiary, fontSize = 12.sp)
                        } else {
                            discoveredState.value.forEach { ring ->
                                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                                    Column(Modifier.weight(1f)) {
                                        Text(ring.name, fontSize = 13.sp)
                                        Text(ring.address, color = QuanemexColors.textTertiary, fontSize = 11.sp)
                                    }
                                    // Picking only sets pendingAddress, which switches the open
                                    // dialog to the confirm step.
                                    TextButton(onClick = { pendingAddress = ring.address }) { Text(L10n.ringPickThis) }
                                }
                            }
                        }
                    } else {
                        Text("${L10n.ringAddWarning}\n\n$pendingAddress", fontSize = 13.sp)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    if (vm.account.value == account) {
                        // Reached only when the account still matches the snapshot. If it does
                        // not, no ring call is made, but the dialog still closes and resets.
                        val address = pendingAddress
                        if (address == null) {
                            // Confirming with nothing picked starts a scan, so the list can fill
                            // in the next time the dialog opens.
                            vm.ring.startDiscovery()
                        } else {
                            // Discovery is stopped before the add call, and the add always passes
                            // recovery = true.
                            vm.ring.stopDiscovery()
                            vm.ring.add(address, recovery = true)
                        }
                    }
                    addDialog = false
                    pendingAddress = null
                }) {
                    // The confirm label follows the current step, matching the branch its click
                    // will take.
                    Text(if (pendingAddress == null) L10n.ringAdd else L10n.ringRecoveryConnect)
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    addDialog = false
                    pendingAddress = null
                }) { Text(L10n.ringCancel) }
            },
        )
    }

}
