/*
 * Draws the ring's phone UI: a card listing offline recordings with their actions, draft progress
 * and a lost-recording retry, and a section for link status, discovery, owner registration,
 * migration codes, recovery, device status, firmware and R2 updates and pointer settings. Data
 * comes from RingViewModel's flows, collected with collectAsState, and each button calls back into
 * model or model.ring. Dialog state lives in remembered MutableState, mostly keyed on the current
 * account, so switching accounts drops any open dialog. Confirm handlers compare the live
 * model.account.value with the account captured when the dialog was composed, and act only if the
 * two match. Small top-level helpers read or write one MutableState each.
 */
package com.belmevo.app.ring

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import com.belmevo.app.ui.settings.BleManagerEntryPoint
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.voice.bluetoothPermissions
import com.belmevo.app.ui.voice.rememberPermissionRequest
import com.belmevo.app.util.L10n
import dagger.hilt.android.EntryPointAccessors
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the offline-recordings card and its delete-confirmation dialog. The remember calls run
 * before the early return below, so the expanded flag and the pending selection survive
 * recompositions in which the card is hidden, as long as the account stays the same.
 */
@Composable
fun RingOfflineEntry(model: RingViewModel = hiltViewModel()) {
    // These State objects are passed down whole, so the child reads their values inside its own
    // composition and recomposes when they change.
    val offlineState = model.ring.offline.collectAsState()
    val lostCountState = model.ring.lostCount.collectAsState()
    val linkStateState = model.ring.linkState.collectAsState()
    val draftErrorState = model.ring.draftError.collectAsState()
    val accountState = model.account.collectAsState()
    val clipboardManager = LocalClipboardManager.current

    // Both states are reset when the account changes
    val accountIdentity = accountName(accountState)
    // Collapsed by default. A new account gives a fresh state, which collapses the list again.
    val showOfflinePageState = remember(accountIdentity) { mutableStateOf(false) }
    val selectedOfflineState = remember(accountIdentity) {
        mutableStateOf<RingManager.Offline?>(null)
    }
    // With no offline items and a lost count of zero, nothing is drawn: no card and no dialog.
    val items = offlineItems(offlineState)
    if (items.isEmpty() && lostCount(lostCountState) == 0) return

    // A non-null selection means a delete was requested, so the confirmation dialog is shown on
    // top of the card.
    val selectedOffline = selectedOffline(selectedOfflineState)
    if (selectedOffline != null) {
        // Remembered on the state object so the lambda keeps one identity across recompositions.
        // Dismissing only clears the selection.
        val onDismiss = remember(selectedOfflineState) {
            { setSelectedOffline(selectedOfflineState, null); Unit }
        }
        // Clears the selection first, so the dialog closes whether or not the delete runs. It then
        // deletes only if the live account still equals the one captured at composition and the
        // current list still holds an item with that id. For example, if the account changed from
        // A to B, or the item was removed by id in the meantime, nothing is deleted.
        val onConfirm = remember(selectedOfflineState, selectedOffline, model, accountState, offlineState) {
            {
                setSelectedOffline(selectedOfflineState, null)
                if (model.account.value == accountIdentity &&
                    offlineItems(offlineState).any { item -> item.id == selectedOffline.id }
                ) {
                    model.ring.deleteOffline(selectedOffline.id)
                }
                Unit
            }
        }
        // The message depends on the protocol: a protocol 3 recording gets the draft wording, any
        // other version gets the plain delete wording.
        AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onConfirm, content = ComposableSingletonsRingUiKt.deleteConfirmText) },
            dismissButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsRingUiKt.deleteCancelText) },
            title = ComposableSingletonsRingUiKt.deleteTitle,
            text = {
                Text(
                    text = if (selectedOffline.protocolVersion == 3) L10n.ringDeleteDraftMessage else L10n.ringDeleteMessage
                )
            },
        )
    }

    // Full-width rounded card with an 8 dp gap below, holding the list body.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp),
        shape = RoundedCornerShape(12.dp),
        color = QuanemexColors.surface,
    ) {
        // Receives the MutableStates so the body can toggle expansion and set the pending delete
        // that this function turns into a dialog.
        RingOfflineEntryContent(
            expanded = showOfflinePageState,
            offlines = offlineState,
            model = model,
            pendingDelete = selectedOfflineState,
            link = linkStateState,
            clipboard = clipboardManager,
            error = draftErrorState,
            lost = lostCountState,
        )
    }
}

/**
 * Returns the current value of a Boolean state.
 */
private fun isDialogShown(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes the given shown flag into the state.
 */
private fun setShowOfflinePage(
    state: MutableState<Boolean>,
    shown: Boolean,
) {
    state.value = shown
}

/**
 * Returns the offline recording currently awaiting delete confirmation, or null.
 */
private fun selectedOffline(state: MutableState<RingManager.Offline?>): RingManager.Offline? {
    return state.value
}

private fun setSelectedOffline(state: MutableState<RingManager.Offline?>, offline: RingManager.Offline?) {
    state.value = offline
}

/**
 * Reads the account from the collected state. It may be null.
 */
private fun accountName(state: State<String?>): String? = state.value

/**
 * Reads the current offline list from the collected state.
 */
private fun offlineItems(state: State<List<RingManager.Offline>>): List<RingManager.Offline> = state.value

/**
 * Reads the current lost-recording count.
 */
private fun lostCount(state: State<Int>): Int = state.value

/**
 * Goes through the view model's retrieve, not straight to model.ring.
 */
private fun retrieveOffline(model: RingViewModel, offline: RingManager.Offline) {
    model.retrieve(offline)
}

private fun discardOffline(model: RingViewModel, offline: RingManager.Offline) {
    model.discard(offline)
}

/**
 * Setting this state makes RingOfflineEntry show the delete confirmation on its next composition.
 */
private fun selectOfflineForDelete(
    offline: RingManager.Offline,
    pendingDelete: androidx.compose.runtime.MutableState<RingManager.Offline?>,
) {
    pendingDelete.value = offline
}

/**
 * Flips the flag, so each tap on the header alternates between open and closed.
 */
private fun toggleOfflineExpanded(expanded: androidx.compose.runtime.MutableState<Boolean>) {
    expanded.value = !expanded.value
}

/**
 * Puts the draft text on the clipboard as an AnnotatedString.
 */
private fun copyDraftText(manager: ClipboardManager, draft: RingVoiceDraft) {
    manager.setText(AnnotatedString(draft.text))
}

private fun cancelOfflineDraft(model: RingViewModel, offline: RingManager.Offline) {
    // Does nothing when the recording has no claim. Otherwise the claim is handed to model.cancel.
    offline.claim?.let(model::cancel)
}

/**
 * Asks the view model to retry the lost recordings.
 */
private fun retryLostRing(model: RingViewModel) {
    model.retryLost()
}

/**
 * Body of the offline-recordings card: the expandable list of offline entries with their
 * actions and drafts, the last error, and the count of lost recordings with a retry action.
 */
@Composable
private fun RingOfflineEntryContent(
    expanded: MutableState<Boolean>,
    offlines: State<List<RingManager.Offline>>,
    model: RingViewModel,
    pendingDelete: MutableState<RingManager.Offline?>,
    link: State<RingManager.Link>,
    clipboard: ClipboardManager,
    error: State<String?>,
    lost: State<Int>,
) {
    // Draws, in order: the list header and rows, then the last error, then the lost row.
    Column(Modifier.padding(12.dp)) {
        // The header shows the recording count. The whole row is clickable and toggles expansion,
        // but only while there is at least one recording.
        if (offlines.value.isNotEmpty()) {
            Text(
                L10n.ringOfflineEntry(offlines.value.size),
                modifier = Modifier.fillMaxWidth().clickable { toggleOfflineExpanded(expanded) },
                color = QuanemexColors.textPrimary,
                fontSize = 15.sp,
            )
            // Row content is composed only while the list is expanded.
            if (expanded.value) {
                for (offline in offlines.value) {
                    Row(
                        Modifier.fillMaxWidth().padding(top = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Start time (seconds since epoch) or a dash, then the duration rounded up to seconds.
                        val start = if (offline.startUnix > 0L) {
                            // startUnix is in seconds, so it is multiplied by 1000 to get Date's
                            // milliseconds. The text is formatted in the device's default locale,
                            // with a new formatter built for each row.
                            SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(offline.startUnix * 1000L))
                        } else {
                            "\u2014"
                        }
                        // Duration is a ceiling division to whole seconds. For example, 1500 ms
                        // gives (1500+999)/1000 = 2 s, 1000 ms gives 1 s, and 0 ms gives 0 s.
                        Text(
                            "$start \u00b7 ${(offline.durationMs + 999L) / 1000L}s",
                            modifier = Modifier.weight(1f),
                            color = QuanemexColors.textSecondary,
                            fontSize = 14.sp,
                        )
                        // At most one action per row, in this priority order: a row being deleted
                        // shows only the incomplete-delete note; then retrieval; then nothing
                        // while a draft is active and not "failed"; otherwise discard.
                        if (offline.deleting) {
                            Text(
                                L10n.ringDeleteIncomplete,
                                modifier = Modifier.weight(1f),
                                color = QuanemexColors.error,
                                fontSize = 13.sp,
                            )
                        } else if (offline.requiresRetrieval) {
                            // Retrieval is possible only while the link is READY. The button stays
                            // visible but disabled in any other link state.
                            TextButton(
                                onClick = { retrieveOffline(model, offline) },
                                enabled = link.value == RingManager.Link.READY,
                            ) { offlineRetryLabel() }
                        } else if (offline.draft != null && offline.draft?.phase != "failed") {
                            // A draft that is still in progress offers no action here.
                        } else {
                            // Reached when the recording has no draft, or its draft phase is
                            // "failed".
                            TextButton(onClick = { discardOffline(model, offline) }) { offlineDiscardLabel() }
                        }
                        // The delete selector is shown on every row, including rows already being
                        // deleted.
                        TextButton(onClick = { selectOfflineForDelete(offline, pendingDelete) }) { offlineSelectLabel() }
                    }
                    // Maps the draft phase to a label. Any phase other than the four listed,
                    // "failed" included, falls through to the failed label.
                    offline.draft?.let { draft ->
                        Text(
                            when (draft.phase) {
                                "placed" -> L10n.ringDraftPlaced
                                "placing" -> L10n.ringDraftRecovery
                                "transcribing" -> L10n.ringDraftTranscribing
                                "ready" -> L10n.ringDraftReady
                                else -> L10n.ringDraftFailed
                            },
                            color = QuanemexColors.textSecondary,
                            fontSize = 13.sp,
                        )
                        // Draft text, the copy button and the cancel button appear only once the
                        // draft has some text.
                        if (draft.text.isNotEmpty()) {
                            Text(draft.text, color = QuanemexColors.textPrimary, fontSize = 14.sp)
                            Row {
                                TextButton(onClick = { copyDraftText(clipboard, draft) }) { offlineCopyLabel() }
                                // Cancel is offered only in the "placed" and "placing" phases.
                                if (setOf("placed", "placing").contains(draft.phase)) {
                                    TextButton(onClick = { cancelOfflineDraft(model, offline) }) { offlineCancelLabel() }
                                }
                            }
                        }
                    }
                }
            }
        }
        // The error is shown whether or not the list is empty or expanded.
        error.value?.let {
            Text(it, color = QuanemexColors.error, fontSize = 13.sp)
        }
        // The lost row's top padding is 0 when there are no offline items, so it sits flush at the
        // top of the card.
        if (lost.value > 0) {
            Row(
                Modifier.fillMaxWidth().padding(top = if (offlines.value.isEmpty()) 0.dp else 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    L10n.ringLost(lost.value),
                    modifier = Modifier.weight(1f),
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                TextButton(onClick = { retryLostRing(model) }) { offlineLostRetryLabel() }
            }
        }
    }
}

/**
 * Label composables used as TextButton content for the row and lost-row actions.
 */
@Composable
private fun offlineRetryLabel() = Text(L10n.ringRetrieve)

@Composable
private fun offlineDiscardLabel() = Text(
    L10n.ringDiscard,
    color = QuanemexColors.error,
)

@Composable
private fun offlineSelectLabel() = Text(L10n.ringDeleteSelect)

@Composable
private fun offlineCopyLabel() = Text(L10n.ringCopyRetry)

@Composable
private fun offlineCancelLabel() = Text(L10n.ringCancelDraft)

@Composable
private fun offlineLostRetryLabel() = Text(L10n.ringLostRetry)

/**
 * A separate overload with a plain list and a draft lookup. It offers retrieve, send, details,
 * copy, encrypted-audio recovery and loss acknowledgement, and works by id through model.ring.
 */
@Composable
private fun RingOfflineEntry(
    model: RingViewModel,
    offlines: List<RingManager.Offline>,
    draftOf: (RingManager.Offline) -> RingVoiceDraft?,
    lossPending: Boolean,
) {
    // Remembered without a key, so these values are not reset when the account changes.
    var expanded by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<RingManager.Offline?>(null) }
    val clipboard = LocalClipboardManager.current
    Column {
        // The button label flips between expand and collapse to match the current state.
        TextButton(onClick = { expanded = !expanded }) {
            Text(text = if (expanded) L10n.importCollapse else L10n.importExpand)
        }
        if (expanded) {
            offlines.forEach { offline ->
                Column {
                    Row {
                        // Works on the recording id, unlike the card above, which passes the whole
                        // object to model.retrieve.
                        TextButton(onClick = { model.ring.retrieveOffline(offline.id) }) {
                            Text(text = L10n.ringRetrieve)
                        }
                        TextButton(onClick = { model.ring.sendOffline(offline.id) }) {
                            // Protocol 3 recordings are transcribed as drafts instead of sent directly
                            Text(
                                text = if (offline.protocolVersion == 3) L10n.ringTranscribeDraft else L10n.ringSend,
                                color = QuanemexColors.accent,
                            )
                        }
                        TextButton(onClick = { selected = offline }) {
                            Text(text = L10n.ringDetails)
                        }
                    }
                    // The draft is looked up through the caller's function. Copy and recover
                    // buttons appear only when it returns non-null.
                    val draft = draftOf(offline)
                    if (draft != null) {
                        Row {
                            TextButton(onClick = { clipboard.setText(AnnotatedString(draft.text)) }) {
                                Text(text = L10n.copy)
                            }
                            TextButton(onClick = { model.ring.recoverDraft(offline.id) }) {
                                Text(text = L10n.ringRecoverEncryptedAudio)
                            }
                        }
                    }
                }
            }
        }
        // Acknowledging a loss is offered only while the caller reports a pending loss.
        if (lossPending) {
            TextButton(onClick = { model.ring.acknowledgeLoss() }) {
                Text(text = L10n.ringAcknowledgeLoss)
            }
        }
    }
}

/**
 * Ring section: link state, discovered rings, status, migration, pointer and update controls.
 */
@Composable
fun RingAddSection(model: RingViewModel = hiltViewModel()) {
    // Each collected value is read through a delegate, so any change recomposes the whole section.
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
    // Read during composition, so a confirm compares the live account with the one its dialog was shown for.
    val account = model.account.collectAsState().value
    // Dialog state is reset whenever the account changes.
    var pendingDiscard by remember(account) { mutableStateOf<String?>(null) }
    // Text field content for the discard dialog. It is cleared whenever that dialog opens or
    // closes.
    var pendingAddress by remember(account) { mutableStateOf("") }
    // Address of the ring awaiting owner registration. A non-null value opens the owner dialog.
    var awaitingOwner by remember(account) { mutableStateOf<String?>(null) }
    var awaitingExpired by remember(account) { mutableStateOf(false) }
    // The message shown in the recovery dialog, which is also the value handed to
    // confirmRecoveryErase.
    var connectError by remember(account) { mutableStateOf<String?>(null) }
    // When true, shows the migration dialog that can create a phone migration code.
    var ownerConflict by remember(account) { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Bound address captured when the file picker was launched. The picker result is ignored if
    // the binding has changed since then.
    var createTarget by remember(account) { mutableStateOf<String?>(null) }
    var updateError by remember(account) { mutableStateOf<String?>(null) }
    // Not keyed on the account, so an open haptic notice stays open across account changes.
    var pulseTesting by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The firmware updater is fetched once from the Hilt entry point, using the application
    // context, and kept for the life of this composition.
    val firmware = remember { EntryPointAccessors.fromApplication(context.applicationContext, BleManagerEntryPoint::class.java).ringFirmwareUpdater() }
    val firmwareState by firmware.state.collectAsState()
    // Wraps discovery so that scanning starts only after the Bluetooth permissions are granted.
    val bluetooth = rememberPermissionRequest(*bluetoothPermissions)
    // Handles the picked file. It does nothing without a target, or with a null uri, or when the
    // bound address differs from the target. Rings that support firmware updates get the file
    // bytes read on the IO dispatcher and passed to the firmware updater; other rings get the uri
    // for an R2 update.
    val createLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri: Uri? ->
        createTarget?.let { target ->
            if (uri == null || target != model.ring.boundAddress) return@let
            // Protocol 1 and 2 rings take a signed MCUboot image over MCUmgr; protocol 3 rings their R2 transfer.
            if (model.ring.supportsFirmwareUpdate) {
                // The coroutine belongs to the composition scope, so it is cancelled if the
                // section leaves the composition.
                scope.launch {
                    val bytes = try {
                        // Reads the whole file into memory. A null stream leaves bytes null, so no
                        // update starts.
                        withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                    } catch (e: java.io.IOException) {
                        // Falls back to toString when the exception has no message.
                        updateError = e.message ?: e.toString()
                        null
                    } catch (e: SecurityException) {
                        updateError = e.message ?: e.toString()
                        null
                    }
                    // The firmware start runs only when the read succeeded.
                    bytes?.let { firmware.start(it, target) }
                }
            } else model.ring.selectR2Update(uri)
        }
        createTarget = null
        updateError = null
    }
    // Starts as false, so the early return can hide the section on the first frame until the real
    // value arrives.
    val developerMode by model.developerMode.collectAsState(initial = false)
    var showSettingsNotice by remember { mutableStateOf(false) }
    // All remembered state and the launcher registration come before this return, so they keep
    // their positions whether or not the section is drawn. The DisposableEffect below exists only
    // while the section is shown.
    if (!developerMode && linkState == RingManager.Link.IDLE && model.ring.boundAddress == null) return
    // Stop scanning and any pointer calibration when the section leaves the composition.
    DisposableEffect(Unit) { RingAddSectionDisposable(model) }
    // Confirming disconnects the chosen address with clearPairing = false and closes the dialog.
    // Every exit clears both pendingDiscard and the text field.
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
    // Confirming closes the dialog, then creates a type 1 migration code only if the account has
    // not changed since composition.
    if (ownerConflict) {
        AlertDialog(
            onDismissRequest = { ownerConflict = false },
            confirmButton = {
                TextButton(onClick = {
                    ownerConflict = false
                    if (model.account.value == account) model.ring.createMigrationCode(1)
                }) { Text(L10n.ringPrepareMigration) }
            },
            dismissButton = {
                TextButton(onClick = { ownerConflict = false }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringMigrationTitle) },
            text = { Text(L10n.ringPrepareMigration) },
        )
    }
    // Opened either with a ring address or through the expired path with no address. Confirming
    // passes the composed account and awaitingOwner, which may be null, to registerOwner, then
    // clears both triggers.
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
    // The text shown here is the same string handed to confirmRecoveryErase on confirm.
    connectError?.let { message ->
        AlertDialog(
            onDismissRequest = { connectError = null },
            confirmButton = {
                TextButton(onClick = {
                    connectError = null
                    if (model.account.value == account) model.ring.confirmRecoveryErase(message)
                }) { Text(L10n.ringUnlockRecovery) }
            },
            dismissButton = {
                TextButton(onClick = { connectError = null }) { Text(L10n.cancel) }
            },
            title = { Text(L10n.ringUnlockRecovery) },
            text = { Text(message) },
        )
    }
    // Shown after a test pulse is sent. It simply closes when acknowledged.
    if (pulseTesting) {
        AlertDialog(
            onDismissRequest = { pulseTesting = false },
            confirmButton = { TextButton(onClick = { pulseTesting = false }, content = ComposableSingletonsRingUiKt.hapticGotItText) },
            title = ComposableSingletonsRingUiKt.testHapticTitle,
            text = ComposableSingletonsRingUiKt.hapticNotice,
        )
    }
    // Shown after openSettings is called. It only displays the settings hint.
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
    // Main section column with 6 dp between items and 16 dp above.
    Column(
        Modifier.fillMaxWidth().padding(top = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Maps each link state to one status line. IDLE shows nothing.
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
        // Slot cards appear for rings that use conversation drafts, or whenever slot names are
        // known.
        if (model.ring.usesConversationDrafts || slots != null) {
            // The range 1 until 3 covers slots 1 and 2. A missing slot list shows a dash in place
            // of the name, and text is dimmed unless the link is READY.
            for (slot in 1 until 3) {
                Surface(
                    Modifier.fillMaxWidth().padding(top = 8.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = QuanemexColors.surface,
                ) {
                    Text(
                        "$slot · ${slots?.name(slot) ?: "—"}",
                        modifier = Modifier.padding(12.dp),
                        color = if (linkState == RingManager.Link.READY) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
                    )
                }
            }
        }
        // The status block appears only when the status has an R2 part.
        status.r2?.let { r2 ->
            val stale = !status.fresh || linkState != RingManager.Link.READY
            // Values are stale when the status is not fresh or the link is not READY. Stale values
            // get a last-known note and dimmed chips.
            if (stale) Text(
                L10n.ringStatusLastKnown,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            // Shows the battery percentage, such as "80%", or the uncalibrated text when it is
            // null.
            Text(
                status.batteryPct?.let { "$it%" } ?: L10n.ringBatteryUncalibrated,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            // Power/fault chips in a fixed priority order (charging > full > external;
            // critical > low).
            val chips = buildList {
                // Only the first true branch adds a chip. For example, with charging and full both
                // true, only the charging chip is shown.
                when {
                    r2.charging -> add(L10n.ringR2Charging)
                    r2.full -> add(L10n.ringR2ChargeFull)
                    r2.externalPower -> add(L10n.ringR2ExternalPower)
                }
                when {
                    // Critical outranks low, so a battery that is both critical and low shows only
                    // the critical chip.
                    r2.critical -> add(L10n.ringR2CriticalBattery)
                    r2.low -> add(L10n.ringR2LowBattery)
                }
                // Each fault flag below adds its own chip on its own, so several can show at once.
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
        // The conversation line appears for draft-capable rings, when any record uses protocol 3,
        // or when a draft conversation is bound.
        if (model.ring.usesConversationDrafts || records.any { it.protocolVersion == 3 } || draftsVisible != null) {
            val bound = draftsVisible
            Text(
                bound?.let { "${L10n.ringConversationSelected} · ${it.mode} · ${it.session.take(12)}" } ?: L10n.ringChooseConversation,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }

        // The migration block appears while the link is not READY, or always for rings that use
        // conversation drafts.
        if (linkState != RingManager.Link.READY || model.ring.usesConversationDrafts) {
            Text(L10n.ringMigrationTitle, color = QuanemexColors.textPrimary)
            // Phase, hardware, endpoint and code are each shown only when present.
            Text(L10n.ringMigrationPhase(migration.phase), color = QuanemexColors.textSecondary, fontSize = 13.sp)
            migration.hardware?.let { Text(it, color = QuanemexColors.textSecondary, fontSize = 13.sp) }
            // Endpoint 1 is labelled "Phone"; any other value is labelled "Mac".
            migration.endpoint?.let { endpoint ->
                Text(
                    if (endpoint == 1) "Phone" else "Mac",
                    color = QuanemexColors.textPrimary,
                )
            }
            // A migration code is shown with a button that copies it unchanged.
            migration.code?.let { code ->
                Text(code, color = QuanemexColors.textPrimary)
                TextButton(onClick = { clipboard.setText(AnnotatedString(code)) }) {
                    Text(L10n.ringCopyMigrationCode)
                }
            }
            // Preparing and cancelling a migration code need a READY link. Otherwise only the
            // local-record button is offered.
            if (linkState == RingManager.Link.READY) {
                Row {
                    // Prepare is disabled during these four phases. Any other phase, including
                    // unknown ones, leaves it enabled.
                    val migrationBusy = migration.phase == "issuing" ||
                        migration.phase == "issued" || migration.phase == "cancelling" ||
                        migration.phase == "armingErase"
                    // Does not start migration itself. It opens the confirm dialog, whose button
                    // creates a phone migration code for that account.
                    TextButton(enabled = !migrationBusy, onClick = { ownerConflict = true }) { Text(L10n.ringPrepareMigration) }
                    // Cancel is always enabled while the link is READY.
                    TextButton(onClick = model.ring::cancelMigrationCode) { Text(L10n.ringCancelMigration) }
                }
            } else {
                // Sets awaitingExpired, which opens the owner-registration dialog with no address.
                TextButton(onClick = { awaitingExpired = true }) {
                    Text(L10n.discardLocalMigrationRecord, color = QuanemexColors.error)
                }
            }
            // The hardware string is reused as the dialog message and then passed unchanged to
            // confirmRecoveryErase.
            if (migration.phase == "recoveryReady" && migration.hardware != null) {
                // Putting the hardware string in connectError opens the recovery dialog with that
                // text.
                TextButton(
                    onClick = { connectError = migration.hardware },
                ) { Text(L10n.ringUnlockRecovery) }
            }
        }

        // Each button calls the ring first, then opens its notice dialog.
        if (linkState == RingManager.Link.READY) {
            TextButton(onClick = {
                model.ring.openSettings()
                showSettingsNotice = true
            }) { Text(L10n.ringSettings) }
            TextButton(onClick = {
                model.ring.testPulse()
                pulseTesting = true
            }, content = ComposableSingletonsRingUiKt.testHapticText)
        }
        // Shows the failure reason if there is one, otherwise the phase name lowercased with
        // Locale.ROOT so the text does not change with the device locale.
        if (model.ring.supportsFirmwareUpdate) {
            Text(
                firmwareState.reason?.let { L10n.ringUpdateReason(it) } ?: L10n.ringUpdatePhase(firmwareState.phase.name.lowercase(Locale.ROOT)),
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
            TextButton(onClick = {
                createTarget = model.ring.boundAddress
                createLauncher.launch(arrayOf("*/*"))
            }, content = ComposableSingletonsRingUiKt.updateChooseText)
        }
        // Pointer settings appear for draft-capable rings or once a pointer report exists. Each
        // action is passed as a model.ring method reference.
        if (model.ring.usesConversationDrafts || pointer.report != null) {
            RingPointerSettings(
                state = pointer,
                connected = linkState == RingManager.Link.READY,
                enable = model.ring::setPhonePointer,
                calibrate = model.ring::calibratePointer,
                cancel = model.ring::cancelPointerCalibration,
                refresh = model.ring::refreshPointer,
            )
        }
        // Shown for draft-capable rings or when either version is known. Choose clears updateError
        // before capturing the target and opening the picker.
        if (model.ring.usesConversationDrafts || r2Update.runningVersion != null || r2Update.imageVersion != null) {
            RingUpdateSettings(
                state = r2Update,
                choose = {
                    updateError = null
                    createTarget = model.ring.boundAddress
                    createLauncher.launch(arrayOf("*/*"))
                },
                start = model.ring::startR2Update,
                cancel = model.ring::cancelR2Update,
                refresh = model.ring::refreshR2Update,
            )
        }
        // Without a READY link: cancel while connecting, otherwise a search toggle whose start is
        // gated on Bluetooth permissions and whose stop runs directly.
        if (linkState != RingManager.Link.READY) {
            if (linkState == RingManager.Link.CONNECTING) {
                TextButton(onClick = { model.ring.cancelConnection() }) { Text(L10n.cancel) }
            } else {
                TextButton(onClick = { if (scanning) model.ring.stopDiscovery() else bluetooth.whenGranted { model.ring.startDiscovery() } }) {
                    Text(if (scanning) L10n.ringStopSearch else L10n.ringSearch)
                }
            }
            // A scan error is shown as secondary text under the search button.
            scanError?.let {
                Text(
                    it,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
            // The hint and device list appear while scanning or once any ring has been found.
            if (scanning || devices.isNotEmpty()) {
                Text(L10n.ringAddHint, color = QuanemexColors.textSecondary, fontSize = 13.sp)
                // The searching placeholder shows only while scanning and nothing has been found
                // yet.
                if (scanning && devices.isEmpty()) Text(
                    L10n.ringSearching,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                // Each discovered entry is destructured into address and name. A null name falls
                // back to a fixed label, and takeLast(5) turns "AA:BB:CC:DD:EE:FF" into "EE:FF".
                devices.forEach { (address, name) ->
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 8.dp),
                    ) {
                        Text(
                            "${name ?: "Quanemex Ring"} · ${address.takeLast(5)}",
                            color = QuanemexColors.textPrimary,
                        )
                        Row {
                            // Binds this address through model.ring.add without a migration code.
                            TextButton(onClick = { model.ring.add(address) }) { Text(L10n.ringUseSelected) }
                            // Clears the dialog text before setting the address, so the discard
                            // dialog opens with an empty field.
                            TextButton(onClick = {
                                pendingAddress = ""
                                pendingDiscard = address
                            }) {
                                Text(L10n.ringDiscardLocal, color = QuanemexColors.error)
                            }
                        }
                        // Opens the owner-registration dialog for this address.
                        TextButton(onClick = { awaitingOwner = address }) { Text(L10n.ringRegisterOwner) }
                    }
                }
            }
        }
    }
}

/**
 * These accessors each read one state holding text or an optional value.
 */
private fun keyInputText(state: MutableState<String>): String = state.value

private fun migrationCodeText(state: MutableState<String>): String = state.value

private fun nameInputText(state: MutableState<String>): String = state.value

private fun addressInputText(state: MutableState<String>): String = state.value

private fun accountText(state: MutableState<String?>): String? = state.value

private fun setAccountText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Same as setAccountText. Used when clearing after a file pick.
 */
private fun setAccountTextFromPick(state: MutableState<String?>, value: String?) = setAccountText(state, value)

private fun ringAccountValue(state: State<String?>): String? = state.value

private fun setMigrationCode(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isMigrationOptionsOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationOptionsOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun isMigrationDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setMigrationDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

private fun boundAddressText(state: MutableState<String?>): String? = state.value

private fun setBoundAddressText(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Same as setBoundAddressText. Used when clearing after a file pick.
 */
private fun setBoundAddressTextFromPick(state: MutableState<String?>, value: String?) = setBoundAddressText(state, value)

private fun isCodeDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setCodeDialogOpen(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

/**
 * Applies an R2 update file only if the uri is non-null, the recorded account is non-null and
 * equals the live account, and the recorded bound address equals the live one. For example, a file
 * picked under account A after a switch to B is ignored. Both recorded values are cleared in every
 * case.
 */
internal fun onUriPicked(
    model: RingViewModel,
    accountState: MutableState<String?>,
    boundState: MutableState<String?>,
    uri: Uri?,
) {
    // Only applies the picked file while the account and bound address are still the ones it was picked for.
    if (uri != null && accountText(accountState) != null &&
        accountText(accountState) == model.account.value &&
        boundAddressText(boundState) == model.ring.boundAddress
    ) {
        model.ring.selectR2Update(uri)
    }
    setAccountTextFromPick(accountState, null)
    setBoundAddressTextFromPick(boundState, null)
}

/**
 * Clears the bound address and empties the migration code.
 */
private fun clearMigrationFieldsForCode(boundState: MutableState<String?>, codeState: MutableState<String>) {
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

/**
 * For example, pasting 100 characters keeps only the first 80.
 */
private fun onMigrationCodeChanged(state: MutableState<String>, it: String) {
    // The code input is capped at 80 characters.
    setMigrationCode(state, it.take(80))
}

/**
 * Migration instructions plus the code field. The change handler is remembered on the state, so
 * its identity stays stable and every edit goes through the 80-character cap.
 */
@Composable
private fun MigrationStepsColumn(codeState: MutableState<String>) {
    Column {
        Text(L10n.ringMigrationSteps)
        val codeValue = migrationCodeText(codeState)
        val onCodeValueChange = remember(codeState) { { text: String -> onMigrationCodeChanged(codeState, text) } }
        OutlinedTextField(
            value = codeValue,
            onValueChange = onCodeValueChange,
            singleLine = true,
            label = { Text(L10n.ringMigrationCode) },
        )
    }
}

/**
 * Adds the ring with the typed code only if the account has not changed. Discovery is stopped
 * before the add. The bound address and code are cleared afterwards whether or not the add ran.
 */
private fun onMigrationConfirm(
    model: RingViewModel,
    s: String,
    accountState: State<String?>,
    codeState: MutableState<String>,
    boundState: MutableState<String?>,
) {
    if (model.account.value == ringAccountValue(accountState)) {
        model.ring.stopDiscovery()
        // Passes the raw field text, not the parsed result.
        model.ring.add(s, migrationCodeText(codeState))
    }
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

/**
 * The button is enabled only while RingProtocol.migrationCode parses the current text to a
 * non-null value. The check reruns on each composition because it reads the code state.
 */
@Composable
private fun MigrationCodeButton(
    model: RingViewModel,
    accountState: State<String?>,
    s: String,
    codeState: MutableState<String>,
    boundState: MutableState<String?>,
) {
    val parsed = RingProtocol.migrationCode(migrationCodeText(codeState))
    val enabled = parsed != null
    val onClick = remember(model, accountState, s, codeState, boundState) {
        { onMigrationConfirm(model, s, accountState, codeState, boundState) }
    }
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) {
        Text(L10n.ringMigrationConfirm)
    }
}

/**
 * Resets the bound address and code. Used by the clear button.
 */
private fun clearMigrationFieldsFromReset(boundState: MutableState<String?>, codeState: MutableState<String>) {
    setBoundAddressText(boundState, null)
    setMigrationCode(codeState, "")
}

@Composable
private fun ClearButton(boundState: MutableState<String?>, codeState: MutableState<String>) {
    // Remembered on both states so the click lambda keeps one identity.
    val onClick = remember(boundState, codeState) { { clearMigrationFieldsFromReset(boundState, codeState) } }
    TextButton(onClick = onClick) {
        Text(L10n.ringMigrationClear)
    }
}

/**
 * Closes the dialog first, then creates a type 1 code only if the account is unchanged.
 */
private fun createMigrationCodeOne(
    model: RingViewModel,
    dialogOpen: MutableState<Boolean>,
    accountState: State<String?>,
) {
    setMigrationDialogOpen(dialogOpen, false)
    if (model.account.value == ringAccountValue(accountState)) {
        model.ring.createMigrationCode(1)
    }
}

/**
 * Same flow as the type 1 variant, but creates a type 2 code.
 */
private fun createMigrationCodeTwo(
    model: RingViewModel,
    dialogOpen: MutableState<Boolean>,
    accountState: State<String?>,
) {
    setMigrationDialogOpen(dialogOpen, false)
    if (model.account.value == ringAccountValue(accountState)) {
        model.ring.createMigrationCode(2)
    }
}

/**
 * Two choices: type 1 and type 2 migration codes. Each closes the dialog before acting.
 */
@Composable
private fun MigrationTypeButtons(
    dialogOpen: MutableState<Boolean>,
    model: RingViewModel,
    accountState: State<String?>,
) {
    Column {
        TextButton(
            onClick = remember(dialogOpen, model, accountState) {
                { createMigrationCodeOne(model, dialogOpen, accountState) }
            },
        ) {
            Text(
                L10n.ringSwitchToV1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        TextButton(
            onClick = remember(dialogOpen, model, accountState) {
                { createMigrationCodeTwo(model, dialogOpen, accountState) }
            },
        ) {
            Text(
                L10n.ringMigrationTypeV2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Closes the migration dialog.
 */
private fun hideMigrationDialog(state: MutableState<Boolean>) {
    setMigrationDialogOpen(state, false)
}

@Composable
private fun CancelButton(dialogOpen: MutableState<Boolean>) {
    val onClick = remember(dialogOpen) { { hideMigrationDialog(dialogOpen) } }
    TextButton(onClick = onClick) {
        Text(L10n.actionCancel)
    }
}

/**
 * Writes false through setMigrationDialogOpen on the given state.
 */
private fun hideMigrationOptions(state: MutableState<Boolean>) {
    setMigrationDialogOpen(state, false)
}

/**
 * Closes the options and clears the recorded account, in that order.
 */
private fun dismissMigrationOptions(state: MutableState<Boolean>, state1: MutableState<String?>) {
    setMigrationOptionsOpen(state, false)
    setAccountText(state1, null)
}

/**
 * Reads whether discovery is running.
 */
private fun isSearching(state: State<Boolean>): Boolean = state.value

/**
 * These three setters each store the given string in their state.
 */
private fun setSelectedAddress(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

private fun setSearchText(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

private fun setAddressInput(
    state: MutableState<String>,
    s: String,
): Unit { state.value = s }

/**
 * Shows stop-search while searching, otherwise the add label.
 */
@Composable
private fun addButtonLabel(
    state: State<Boolean>,
    it: RowScope,
) { Text(if (isSearching(state)) L10n.ringStopSearch else L10n.ringAdd, color = QuanemexColors.accent) }

/**
 * Stops discovery before binding the chosen address.
 */
private fun addDiscoveredRing(model: RingViewModel, s: String) {
    model.ring.stopDiscovery()
    model.ring.add(s)
}

// Clears the search text and takes the picked address.
private fun pickAddress(
    s: String,
    state: MutableState<String>,
    state2: MutableState<String>,
) {
    // Clears the search text first, then stores the chosen address.
    setSearchText(state, "")
    setSelectedAddress(state2, s)
}

/**
 * Stores the typed address.
 */
private fun updateAddressInput(
    s: String,
    state: MutableState<String>,
) { setAddressInput(state, s) }

/**
 * Stateless view of an R2 transfer. Every action comes from the caller and is enabled from flags
 * in the View.
 */
@Composable
fun RingUpdateSettings(
    state: RingR2Transfer.View,
    choose: () -> Unit,
    start: () -> Unit,
    cancel: () -> Unit,
    refresh: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            L10n.ringUpdateSection,
            color = QuanemexColors.textPrimary,
        )
        Text(
            L10n.ringUpdateHint,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // Copied to a local so the null check and the text use the same value.
        val runningVersion = state.runningVersion
        if (runningVersion != null) {
            Text(
                "${L10n.ringUpdateVersion}: $runningVersion",
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        val imageVersion = state.imageVersion
        if (imageVersion != null) {
            Text(
                "${L10n.ringUpdateTarget}: $imageVersion",
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // Choosing a file depends only on canSelect, not on the connection.
        TextButton(
            onClick = choose,
            enabled = state.canSelect,
            content = { Text(L10n.ringUpdateChoose, color = QuanemexColors.accent) },
        )
        // Status line: file loading, else the failure reason, else the current phase.
        val message =
            if (state.loadingFile) {
                L10n.ringUpdateLoading
            } else {
                // Phase names are lowercased with Locale.ROOT so the text does not depend on the
                // device locale.
                state.reason?.let { L10n.ringUpdateReason(it) }
                    ?: L10n.ringUpdatePhase(state.phase.name.lowercase(Locale.ROOT))
            }
        Text(
            message,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // Shows an offline note whenever the transfer reports no connection.
        if (!state.connected) {
            Text(
                L10n.ringUpdateOffline,
                color = QuanemexColors.textSecondary,
                fontSize = 13.sp,
            )
        }
        // A percentage appears only during erase, upload or verify, and only when total is
        // positive, which avoids dividing by zero. Multiplying before dividing keeps precision:
        // 512 of 2048 gives 512*100/2048 = 25%.
        if (
            state.phase in
                setOf(
                    RingR2Transfer.Phase.ERASING,
                    RingR2Transfer.Phase.UPLOADING,
                    RingR2Transfer.Phase.VERIFYING,
                ) &&
                state.total > 0
        ) {
            Text(
                "${state.progress * 100 / state.total}%",
                color = QuanemexColors.textSecondary,
            )
        }
        // Start depends only on canStart.
        TextButton(
            onClick = start,
            enabled = state.canStart,
            content = { Text(L10n.ringUpdateStart, color = QuanemexColors.accent) },
        )
        // Cancel appears whenever canCancel is true, but is enabled only while connected.
        if (state.canCancel) {
            TextButton(
                onClick = cancel,
                enabled = state.connected,
                content = { Text(L10n.ringUpdateCancel, color = QuanemexColors.accent) },
            )
        }
        // Refresh needs only a connection.
        TextButton(
            onClick = refresh,
            enabled = state.connected,
            content = { Text(L10n.ringUpdateRefresh, color = QuanemexColors.accent) },
        )
    }
}

/**
 * Ring settings for the phone pointer: an enable switch, a status line and
 * calibrate/cancel and refresh actions.
 */
@Composable
fun RingPointerSettings(
    state: RingPointerSession,
    connected: Boolean,
    enable: (Boolean) -> Unit,
    calibrate: () -> Unit,
    cancel: () -> Unit,
    refresh: () -> Unit,
) {
    // Toggling and calibration need a connection, a fresh report and no pending request.
    val canToggle = connected && state.fresh && state.pending == null
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                L10n.ringPhonePointer,
                modifier = Modifier.weight(1f),
                color = QuanemexColors.textPrimary,
            )
            // Checked only when a report exists and says phoneEnabled. A null report shows off.
            // The switch is locked while calibrating.
            Switch(
                checked = state.report?.phoneEnabled == true,
                onCheckedChange = enable,
                enabled = canToggle && !state.calibrating,
            )
        }
        Text(
            L10n.ringPointerScope,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // Pointer states 6, 7, 9 and 10 are shown by their own text even when the pointer is unavailable.
        val stateText = when {
            // The first match wins: failed, then pending, then stale, then the listed states, then
            // unavailable. For example, a fresh report with state 7 and available false shows the
            // state-7 text, while state 3 with available false shows unavailable.
            state.failed -> L10n.ringPointerFailed
            state.pending != null -> L10n.ringPointerWaiting
            !state.fresh -> L10n.ringPointerUnknown
            state.report?.state in listOf(6, 7, 9, 10) -> L10n.ringPointerState(state.report?.state ?: 0)
            state.report?.available == false -> L10n.ringPointerUnavailable
            else -> L10n.ringPointerState(state.report?.state ?: 0)
        }
        Text(
            text = stateText,
            color = QuanemexColors.textSecondary,
            fontSize = 13.sp,
        )
        // One button toggles between calibrate and cancel. Both need canToggle and a report that
        // is available.
        TextButton(
            onClick = if (state.calibrating) cancel else calibrate,
            enabled = canToggle && state.report?.available == true,
        ) {
            Text(if (state.calibrating) L10n.ringPointerCancel else L10n.ringPointerCalibrate)
        }
        // Refresh does not need a fresh report, but it is blocked while a request is pending or
        // during calibration.
        TextButton(
            onClick = refresh,
            enabled = connected && state.pending == null && !state.calibrating,
        ) {
            Text(L10n.ringRefresh)
        }
    }
}
