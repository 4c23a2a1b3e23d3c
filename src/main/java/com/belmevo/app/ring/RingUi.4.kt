package com.belmevo.app.ring

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Ring section: link state, discovered rings, status, migration, pointer and update controls.
 */
@Composable
fun RingAddSection(model: RingViewModel = hiltViewModel()) {
    val linkState by model.ring.linkState.collectAsState()
    val devices by model.ring.discovered.collectAsState()
    val draftsVisible by model.ring.draftConversation.collectAsState()
    val records by model.ring.records.collectAsState()
    val scanning by model.ring.scanning.collectAsState()
    val scanError by model.ring.scanError.collectAsState()
    val pointer by model.ring.pointer.collectAsState()
    val r2Update by model.ring.r2Update.collectAsState()
    val migration by model.ring.migration.collectAsState()
    val status by model.ring.status.collectAsState()
    val slots by model.ring.slots.collectAsState()
    val account by model.account.collectAsState()
    // Dialog state is reset whenever the account changes.
    var pendingDiscard by remember(account) { mutableStateOf<String?>(null) }
    var pendingAddress by remember(account) { mutableStateOf("") }
    var awaitingOwner by remember(account) { mutableStateOf<String?>(null) }
    var awaitingExpired by remember(account) { mutableStateOf(false) }
    var connectError by remember(account) { mutableStateOf<String?>(null) }
    var ownerConflict by remember(account) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    var createTarget by remember(account) { mutableStateOf<String?>(null) }
    var updateError by remember(account) { mutableStateOf<String?>(null) }
    // The picker result goes to the address captured when the update started. A cancelled picker
    // (null uri) or a null target loads nothing, but both target and error are cleared either way.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        createTarget?.let { target -> if (uri != null) model.ring.loadV1Backup(target, uri) }
        createTarget = null
        updateError = null
    }
    // With the initial value false, the first frames treat developer mode as off, so the section
    // can return early until the flow emits.
    val developerMode by model.developerMode.collectAsState(initial = false)
    // Not keyed on account, so an open notice survives an account change.
    var showSettingsNotice by remember { mutableStateOf(false) }
    // Everything below is skipped while developer mode is off, the link is IDLE and no address is
    // bound, including the dispose hook that stops scanning.
    if (!developerMode && linkState == RingManager.Link.IDLE && model.ring.boundAddress == null) return
    // Stop scanning when the section leaves the composition.
    DisposableEffect(Unit) { onDispose { model.ring.stopScan() } }
    // Confirm drops the local record but keeps pairing (clearPairing = false). All three exits
    // reset both fields, so the next open starts blank.
    pendingDiscard?.let { localId ->
        AlertDialog(
            onDismissRequest = {
                pendingDiscard = null
                pendingAddress = ""
            },
            confirmButton = {
                TextButton(onClick = {
                    model.ring.disconnect(localId, clearPairing = false)
                    pendingDiscard = null
                    pendingAddress = ""
                }) { Text(L10n.discardLocalRecord, color = QuanemexColors.error) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingDiscard = null
                    pendingAddress = ""
                }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.discardLocalRecordRetainedPairing) },
            text = {
                OutlinedTextField(
                    value = pendingAddress,
                    onValueChange = { pendingAddress = it },
                    singleLine = true,
                )
            },
        )
    }
    if (ownerConflict) {
        AlertDialog(
            onDismissRequest = { ownerConflict = false },
            confirmButton = {
                TextButton(onClick = {
                    ownerConflict = false
                    model.ring.prepareMigration(account)
                }) { Text(L10n.ringPrepareMigration) }
            },
            dismissButton = {
                TextButton(onClick = { ownerConflict = false }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringMigrationTitle) },
            text = { Text(L10n.ringPrepareMigration) },
        )
    }
    // One dialog serves two paths: an address chosen from the list, or the expired path, which
    // leaves the owner null. Confirm passes that owner, null included, to registerOwner.
    if (awaitingExpired || awaitingOwner != null) {
        AlertDialog(
            onDismissRequest = {
                awaitingExpired = false
                awaitingOwner = null
            },
            confirmButton = {
                TextButton(onClick = {
                    model.ring.registerOwner(account, awaitingOwner)
                    awaitingOwner = null
                    awaitingExpired = false
                }) { Text(L10n.ringRegisterOwner) }
            },
            dismissButton = {
                TextButton(onClick = {
                    awaitingExpired = false
                    awaitingOwner = null
                }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringRegisterOwner) },
            text = { Text(L10n.ringPressOwnerButton) },
        )
    }
    // The text shown here is the same string handed to unlockRecovery on confirm.
    connectError?.let { message ->
        AlertDialog(
            onDismissRequest = { connectError = null },
            confirmButton = {
                TextButton(onClick = {
                    connectError = null
                    model.ring.unlockRecovery(account, message)
                }) { Text(L10n.ringUnlockRecovery) }
            },
            dismissButton = {
                TextButton(onClick = { connectError = null }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringUnlockRecovery) },
            text = { Text(message) },
        )
    }
    // This notice is informational only. Its one button just closes it.
    if (showSettingsNotice) {
        AlertDialog(
            onDismissRequest = { showSettingsNotice = false },
            confirmButton = {
                TextButton(onClick = { showSettingsNotice = false }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringSettings) },
            text = { Text(L10n.ringSettingsHint) },
        )
    }
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        when (linkState) {
            RingManager.Link.CONNECTING ->
                Text(L10n.ringConnecting, color = QuanemexColors.textSecondary)
            RingManager.Link.NOT_OWNED ->
                Text(L10n.ringNotOwned, color = QuanemexColors.error)
            RingManager.Link.PAIRING_FAILED ->
                Text(L10n.ringPairingFailed, color = QuanemexColors.error)
            RingManager.Link.WRONG_ENDPOINT ->
                Text(L10n.ringSwitchToPhone, color = QuanemexColors.error)
            RingManager.Link.AUTHORIZATION_FAILED ->
                Text(L10n.ringAuthorizationFailed, color = QuanemexColors.error)
            RingManager.Link.RECOVERY ->
                Text(L10n.ringRecoveryReady, color = QuanemexColors.textPrimary)
            RingManager.Link.READY ->
                Text(L10n.ringReady, color = QuanemexColors.textPrimary)
            RingManager.Link.IDLE -> Unit
        }
        if (model.ring.usesConversationDrafts || slots != null) {
            // Renders slots 1 and 2 only. A null map or a missing key shows a dash.
            for (slot in 1 until 3) {
                Surface(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = QuanemexColors.surface,
                ) {
                    Text(
                        "$slot · ${slots?.get(slot) ?: "—"}",
                        modifier = Modifier.padding(12.dp),
                        color = if (linkState == RingManager.Link.READY) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
                    )
                }
            }
        }
        status.r2?.let { r2 ->
            val stale = !status.fresh || linkState != RingManager.Link.READY
            if (stale) Text(
                L10n.ringStatusLastKnown,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            // A null percentage shows the uncalibrated label. For example, 87 shows as "87%".
            Text(
                status.batteryPct?.let { "$it%" } ?: L10n.ringBatteryUncalibrated,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            // Power/fault chips in a fixed priority order (charging > full > external;
            // critical > low).
            val chips = buildList {
                // Each when adds at most one chip, so a ring that is charging and full shows only
                // the charging chip.
                when {
                    r2.charging -> add(L10n.ringR2Charging)
                    r2.full -> add(L10n.ringR2ChargeFull)
                    r2.externalPower -> add(L10n.ringR2ExternalPower)
                }
                when {
                    r2.critical -> add(L10n.ringR2CriticalBattery)
                    r2.low -> add(L10n.ringR2LowBattery)
                }
                // The fault chips are independent of each other. Every one that applies is listed
                // after the power chips.
                if (status.lightFault) add(L10n.ringR2LightFault)
                if (status.motorFault) add(L10n.ringMotorFault)
                if (status.micFault) add(L10n.ringMicFault)
                if (r2.storageFault) add(L10n.ringR2StorageFault)
                if (r2.powerFault) add(L10n.ringR2PowerFault)
                if (r2.opticalUnavailable) add(L10n.ringR2OpticalUnavailable)
            }
            for (chip in chips) Text(
                chip,
                color = if (stale) QuanemexColors.textSecondary else QuanemexColors.textPrimary,
                fontSize = 13.sp,
            )
        }
        // Shown if drafts are used, any record uses protocol 3, or a conversation is selected. The
        // session is cut to its first 12 characters.
        if (model.ring.usesConversationDrafts || records.any { it.protocolVersion == 3 } || draftsVisible != null) {
            val bound = draftsVisible
            Text(
                bound?.let { "${L10n.ringConversationSelected} · ${it.mode} · ${it.session.take(12)}" } ?: L10n.ringChooseConversation,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }

        // The migration block stays visible whenever the link is not READY.
        if (linkState != RingManager.Link.READY || model.ring.usesConversationDrafts) {
            Text(L10n.ringMigrationTitle, color = QuanemexColors.textPrimary)
            Text(L10n.ringMigrationPhase(migration.phase), color = QuanemexColors.textSecondary, fontSize = 13.sp)
            migration.hardware?.let { Text(it, color = QuanemexColors.textSecondary, fontSize = 13.sp) }
            migration.endpoint?.let { endpoint ->
                Text(
                    if (endpoint == 1) "Phone" else "Mac",
                    color = QuanemexColors.textPrimary,
                )
            }
            migration.code?.let { code ->
                Text(code, color = QuanemexColors.textPrimary)
                TextButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                    Text(L10n.ringCopyMigrationCode)
                }
            }
            if (linkState == RingManager.Link.READY) {
                Row {
                    // Prepare is disabled in these four phases. Cancel below stays enabled in
                    // every phase.
                    val migrationBusy = migration.phase == "issuing" ||
                        migration.phase == "issued" || migration.phase == "cancelling" ||
                        migration.phase == "armingErase"
                    // Does not start migration itself. It opens the confirm dialog, whose button
                    // calls prepareMigration(account).
                    TextButton(enabled = !migrationBusy, onClick = { ownerConflict = true }) { Text(L10n.ringPrepareMigration) }
                    TextButton(onClick = model.ring::cancelMigrationCode) { Text(L10n.ringCancelMigration) }
                }
            } else {
                // Only sets the expired flag. This opens the register-owner dialog with no
                // address, so confirming calls registerOwner(account, null).
                TextButton(onClick = { awaitingExpired = true }) {
                    Text(L10n.discardLocalMigrationRecord, color = QuanemexColors.error)
                }
            }
            // The hardware string is reused as the dialog message and then passed unchanged to
            // unlockRecovery.
            if (migration.phase == "recoveryReady" && migration.hardware != null) {
                TextButton(
                    onClick = { connectError = migration.hardware },
                ) { Text(L10n.ringUnlockRecovery) }
            }
        }

        if (linkState == RingManager.Link.READY) {
            TextButton(onClick = {
                model.ring.openSettings()
                showSettingsNotice = true
            }) { Text(L10n.ringSettings) }
        }
        if (model.ring.usesConversationDrafts || pointer.report != null) {
            RingPointerSettings(
                pointer = pointer,
                enabled = linkState == RingManager.Link.READY,
                onToggle = model.ring::setPhonePointer,
                onCalibrate = model.ring::calibratePointer,
                onFinish = model.ring::cancelPointerCalibration,
                onRefresh = model.ring::refreshPointer,
            )
        }
        if (model.ring.usesConversationDrafts || r2Update.runningVersion != null || r2Update.imageVersion != null) {
            RingUpdateSettings(
                status = r2Update,
                onStart = {
                    updateError = null
                    createTarget = model.ring.boundAddress
                    createLauncher.launch(arrayOf("*/*"))
                },
                onConfirm = model.ring::startR2Update,
                onDone = model.ring::cancelR2Update,
                onRefresh = model.ring::refreshR2Update,
            )
        }
        if (linkState != RingManager.Link.READY) {
            // While connecting, cancel replaces the search toggle.
            if (linkState == RingManager.Link.CONNECTING) {
                TextButton(onClick = { model.ring.cancelConnect() }) { Text(L10n.cancel) }
            } else {
                TextButton(onClick = { if (scanning) model.ring.stopScan() else model.ring.startScan() }) {
                    Text(if (scanning) L10n.ringStopSearch else L10n.ringSearch)
                }
            }
            scanError?.let {
                Text(
                    it,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            if (scanning || devices.isNotEmpty()) {
                Text(L10n.ringAddHint, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                // The searching hint appears only while scanning and before any device is found.
                if (scanning && devices.isEmpty()) Text(
                    L10n.ringSearching,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                devices.forEach { (address, name) ->
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    ) {
                        Text(
                            "${name ?: "Quanemex Ring"} · ${address.takeLast(5)}",
                            color = QuanemexColors.textPrimary,
                        )
                        Row {
                            TextButton(onClick = { model.ring.select(address) }) { Text(L10n.ringUseSelected) }
                            // The typed text is cleared before the dialog opens, so input from an
                            // earlier ring does not carry over.
                            TextButton(onClick = {
                                pendingAddress = ""
                                pendingDiscard = address
                            }) {
                                Text(L10n.ringDiscardLocal, color = QuanemexColors.error)
                            }
                        }
                        TextButton(onClick = { awaitingOwner = address }) { Text(L10n.ringRegisterOwner) }
                    }
                }
            }
        }
    }
}
