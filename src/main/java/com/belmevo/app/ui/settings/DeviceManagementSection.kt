/*
 * Builds the hardware settings page from the settings view model's state flows plus readings taken
 * straight from the app's single BLE manager (millivolts, charging, model, board). Opening the
 * page loads the bound devices and ring pre-order status once, and the scan started from the page
 * is tied to the page's lifetime. The status card and the private cards below turn taps into
 * view-model calls, with Bluetooth scans gated behind the permission request. Local state (the
 * device picked for forgetting, the accessory being edited, the pre-order alert) opens the dialogs
 * drawn after the scaffold.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.belmevo.app.accessory.AccessoryFactAction
import com.belmevo.app.accessory.AccessoryRecord
import com.belmevo.app.ble.AccessoryPresentation
import com.belmevo.app.ble.BleBindingStatus
import com.belmevo.app.ble.BleConnectionState
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.ring.RingAddSection
import com.belmevo.app.ring.RingOfflineEntry
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.voice.PermissionRequest
import com.belmevo.app.ui.voice.bluetoothPermissions
import com.belmevo.app.ui.voice.rememberPermissionRequest
import com.belmevo.app.util.L10n
import dagger.hilt.android.EntryPointAccessors

/**
 * Hardware: the connected device's status card and firmware, the account's bound devices (forget,
 * take over from another phone), nearby devices to connect, accessories, the ring pre-order, the
 * recordings left on a ring and the ring itself (find, add, status, migration, pointer, firmware).
 */
@Composable
fun DeviceManagementSection(viewModel: SettingsViewModel, onBack: () -> Unit) {
    // The value is not used, but reading the language flow here makes the page recompose when the
    // language changes, so every L10n string below is read again.
    L10n.languageFlow.collectAsState()
    val context = LocalContext.current
    // The entry-point lookup is remembered so it runs once for this composition rather than on
    // every recomposition.
    val bleManager = remember {
        EntryPointAccessors.fromApplication(context.applicationContext, BleManagerEntryPoint::class.java).bleManager()
    }
    val bleState by viewModel.bleState.collectAsState()
    val battery by viewModel.bleBattery.collectAsState()
    val millivolts by bleManager.batteryMillivolts.collectAsState()
    val charging by bleManager.isCharging.collectAsState()
    val bleName by viewModel.bleDeviceName.collectAsState()
    val firmware by viewModel.bleFirmware.collectAsState()
    val model by bleManager.modelNumber.collectAsState()
    val board by bleManager.hardwareRevision.collectAsState()
    val bluetooth = rememberPermissionRequest(*bluetoothPermissions)
    val firmwareUpdate by viewModel.firmwareUpdate.collectAsState()
    val binding by viewModel.bleBindingStatus.collectAsState()
    val heldHardwareId by viewModel.heldHardwareId.collectAsState()
    val takenOver by viewModel.takenOverNotice.collectAsState()
    val devices by viewModel.devices.collectAsState()
    val silent by viewModel.getDeviceFeedback().silent.collectAsState()
    var forgetTarget by remember { mutableStateOf<DeviceInfo?>(null) }
    val singletons = `ComposableSingletons$DeviceManagementSection`

    // Keyed on the view model, so the device list and pre-order status load once when the page
    // opens, not on each recomposition.
    LaunchedEffect(viewModel) {
        viewModel.loadDevices()
        viewModel.loadRingPreorderStatus()
    }
    // The cleanup returned here runs when the page leaves composition or the view model changes.
    DisposableEffect(viewModel) { DeviceDiscoveryDisposable(viewModel) }

    SubPageScaffold(L10n.deviceManageTitle, onBack) {
        // Prefers the bound device whose hardware id matches the held one, ignoring case;
        // otherwise the first bound device; null when none are bound. Example: held "AB12" and
        // devices [hardware id null, "ab12"] picks the second. A null held id never matches, so it
        // falls back to the first.
        val active = devices.firstOrNull { it.hardwareId != null && it.hardwareId.equals(heldHardwareId, ignoreCase = true) }
            ?: devices.firstOrNull()
        // A null BLE state is shown as IDLE. Software shutdown is offered only while the state is
        // CONNECTED.
        DeviceStatusCard(
            bleState = bleState ?: BleConnectionState.IDLE,
            batteryPercent = battery,
            batteryMillivolts = millivolts,
            isCharging = charging,
            bleDeviceName = bleName,
            activeDeviceName = active?.deviceName,
            serial = active?.serialNumber,
            deviceCount = devices.size,
            otherHolderLabel = active?.holder?.takeIf { !it.isThisPhone }?.label,
            onManageDevices = { bluetooth.whenGranted(viewModel::startDeviceDiscovery) },
            onShutdown = bleManager::sendShutdown,
            softwareShutdownSupported = bleState == BleConnectionState.CONNECTED,
            // The held pendant's model and board, else the bound device's name ("Quanemex Ring" for a ring).
            artwork = AccessoryPresentation.artwork(model ?: active?.deviceName, board),
            silent = silent,
            onSilentChanged = { setDeviceFeedbackSilent(viewModel.getDeviceFeedback(), it) },
        )
        CardDark {
            Box(Modifier.padding(16.dp)) {
                // Checking does nothing when no hardware id is held, because the check needs that
                // id.
                FirmwareUpdateRow(
                    version = firmware,
                    state = firmwareUpdate,
                    onCheck = { heldHardwareId?.let(viewModel::checkFirmwareUpdate) },
                    onUpdate = StartFirmwareUpdateAction(viewModel),
                    onCancel = CancelFirmwareUpdateAction(viewModel),
                )
            }
        }
        // bindingText returns null for a null status, so this card is hidden when there is no
        // binding activity. Retry appears only after a failed verification or an expired pairing
        // window.
        bindingText(binding)?.let { text ->
            CardDark {
                SettingsRow(text, trailing = {
                    if (binding == BleBindingStatus.VERIFY_FAILED || binding == BleBindingStatus.PAIRING_EXPIRED) {
                        TextButton(onClick = viewModel::retryHardwareVerification, content = singletons.retryText)
                    }
                })
            }
        }
        // Shown while the taken-over notice is set; OK clears it through the view model.
        if (takenOver) CardDark {
            SettingsRow(L10n.deviceTakenOver, trailing = {
                TextButton(onClick = viewModel::clearTakenOverNotice, content = singletons.okText)
            })
        }

        SectionTitle(L10n.deviceMyDevices)
        // Picking Forget only records the target here; the confirmation dialog at the end of this
        // function does the removal.
        BoundDevicesCard(viewModel, devices) { forgetTarget = it }
        SectionTitle(L10n.deviceNearbyDevices)
        NearbyDevicesCard(viewModel, bluetooth)
        AccessoriesCard(viewModel, bluetooth)
        RingPreorderCard(viewModel)
        RingOfflineEntry()
        RingAddSection()
    }

    // Confirm clears the target before calling forgetDevice, so the dialog closes even while the
    // removal is still running. Cancel or dismiss only clears the target.
    forgetTarget?.let { device ->
        AlertDialog(
            onDismissRequest = { forgetTarget = null },
            title = singletons.forgetConfirmTitle,
            text = singletons.forgetConfirmMessage,
            confirmButton = {
                TextButton(onClick = {
                    forgetTarget = null
                    viewModel.forgetDevice(device.id)
                }, content = singletons.forgetText)
            },
            dismissButton = { TextButton(onClick = { forgetTarget = null }, content = singletons.cancelText) },
        )
    }
}

/**
 * Covers every binding status, plus null for no activity, so a new status must be given text here.
 */
private fun bindingText(status: BleBindingStatus?): String? = when (status) {
    null -> null
    BleBindingStatus.VERIFYING -> L10n.hwBindingVerifying
    BleBindingStatus.WAIT_FOR_PAIRING -> L10n.hwBindingHoldSideButton
    BleBindingStatus.PAIRING_EXPIRED -> L10n.hwBindingPairingExpired
    BleBindingStatus.BINDING -> L10n.hwBindingBinding
    BleBindingStatus.RETRYING -> L10n.hwBindingRetrying
    BleBindingStatus.VERIFY_FAILED -> L10n.hwBindingFailed
    BleBindingStatus.NOT_OWNED -> L10n.hwBindingNotOwned
}

/**
 * Lists the account's bound devices. With an empty list it shows a spinner while loading, else the
 * no-devices row. Dividers go only between rows.
 */
@Composable
private fun BoundDevicesCard(viewModel: SettingsViewModel, devices: List<DeviceInfo>, onForget: (DeviceInfo) -> Unit) {
    val loading by viewModel.devicesLoading.collectAsState()
    val takeover by viewModel.takeoverInProgress.collectAsState()
    CardDark {
        if (devices.isEmpty()) {
            if (loading) Box(Modifier.padding(16.dp)) { SmallProgress() } else SettingsRow(L10n.deviceNoBoundDevices)
        }
        devices.forEachIndexed { index, device ->
            if (index > 0) RowDivider()
            val holder = device.holder
            // Null parts are skipped. Example: serial "S1" and a holder on another phone labelled
            // "Phone B" gives "S1 · <using on another> · Phone B"; a device held by this phone
            // shows just "S1".
            val subtitle = listOfNotNull(
                device.serialNumber,
                holder?.takeIf { !it.isThisPhone }?.let { "${L10n.deviceUsingOnAnother} · ${it.label}" },
            ).joinToString(" · ")
            // A device with no name is titled by its serial number.
            SettingsRow(device.deviceName ?: device.serialNumber, subtitle, trailing = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val hwId = device.hardwareId
                    // Switching is offered only for a device with a hardware id that another phone
                    // holds.
                    if (hwId != null && holder != null && !holder.isThisPhone) {
                        // The device being taken over shows a spinner. Every other switch button
                        // is disabled while any takeover runs.
                        if (takeover == hwId) SmallProgress()
                        else TextButton(onClick = { viewModel.switchToThisDevice(hwId) }, enabled = takeover == null) {
                            Text(L10n.deviceSwitchToThis)
                        }
                    }
                    // Forget is shown on every bound device, whoever holds it.
                    TextButton(onClick = { onForget(device) }) { Text(L10n.deviceForget, color = QuanemexColors.error) }
                }
            })
        }
    }
}

/**
 * One button toggles the scan. Starting waits on the Bluetooth permission request, while stopping
 * needs none.
 */
@Composable
private fun NearbyDevicesCard(viewModel: SettingsViewModel, bluetooth: PermissionRequest) {
    val discovering by viewModel.isDiscovering.collectAsState()
    val found by viewModel.discoveredDevices.collectAsState()
    CardDark {
        SettingsRow(if (discovering) L10n.deviceScanning else L10n.deviceTapScan, trailing = {
            TextButton(onClick = { if (discovering) viewModel.stopDeviceDiscovery() else bluetooth.whenGranted(viewModel::startDeviceDiscovery) }) {
                Text(if (discovering) L10n.deviceCancel else L10n.deviceScan)
            }
        })
        for (device in found) {
            RowDivider()
            // Known devices are marked connected, others new. Connect passes the address to the
            // view model.
            SettingsRow(device.displayName, if (device.isKnown) L10n.deviceConnected else L10n.deviceNewDevice, trailing = {
                TextButton(onClick = { viewModel.connectToDevice(device.address) }) { Text(L10n.deviceConnect) }
            })
        }
    }
}

/**
 * Shows one table per stored accessory, then a scan card whose subtitle carries any enrollment
 * error. It also opens the metadata editor and the id-collision dialog.
 */
@Composable
private fun AccessoriesCard(viewModel: SettingsViewModel, bluetooth: PermissionRequest) {
    val accessories by viewModel.accessories.collectAsState()
    val statuses by viewModel.accessoryStatuses.collectAsState()
    val selected by viewModel.selectedAccessoryAddress.collectAsState()
    val discovering by viewModel.isAccessoryDiscovering.collectAsState()
    val discovered by viewModel.discoveredAccessories.collectAsState()
    val enrollmentError by viewModel.accessoryEnrollmentError.collectAsState()
    val collision by viewModel.accessoryMetadataCollision.collectAsState()
    var editing by remember { mutableStateOf<AccessoryRecord?>(null) }
    val singletons = `ComposableSingletons$DeviceManagementSection`
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each table is marked selected when its peripheral address equals the selected address.
        for (record in accessories) {
            AccessoryTable(
                record = record,
                statuses = statuses,
                isSelected = record.peripheralAddress == selected,
            ) { action ->
                when (action) {
                    AccessoryFactAction.SELECT -> viewModel.selectAccessory(record.peripheralAddress)
                    // Edit only opens the editor below; select, revoke and remove go straight to
                    // the view model by peripheral address.
                    AccessoryFactAction.EDIT -> editing = record
                    AccessoryFactAction.REVOKE_LOCAL -> viewModel.revokeAccessory(record.peripheralAddress)
                    AccessoryFactAction.REMOVE_ACCOUNT -> viewModel.removeAccessoryAccountMetadata(record.peripheralAddress)
                }
            }
        }
        CardDark {
            SettingsRow(L10n.deviceNearbyDevices, enrollmentError, trailing = {
                TextButton(onClick = { if (discovering) viewModel.stopAccessoryDiscovery() else bluetooth.whenGranted(viewModel::startAccessoryDiscovery) }) {
                    Text(if (discovering) L10n.deviceCancel else L10n.deviceScan)
                }
            })
            for (accessory in discovered) {
                RowDivider()
                // A found accessory with no name is titled by its address, which is also its
                // subtitle.
                SettingsRow(accessory.name ?: accessory.address, accessory.address, trailing = {
                    TextButton(onClick = { viewModel.authorizeAccessory(accessory.address) }) { Text(L10n.deviceConnect) }
                })
            }
        }
    }
    // Saving sends all four fields for the record's address and then closes the editor. Dismissing
    // closes it without saving.
    editing?.let { record ->
        AccessoryMetadataEditor(record = record, onDismiss = { editing = null }) { name, number, note, share ->
            viewModel.updateAccessoryMetadata(record.peripheralAddress, name, number, note, share)
            editing = null
        }
    }
    // The dialog stays up while the view model holds a collision. Link passes true, keep separate
    // passes false, and dismissing calls the view model's dismiss.
    if (collision != null) {
        AlertDialog(
            onDismissRequest = viewModel::dismissAccessoryMetadataCollision,
            title = singletons.matchingDeviceIdTitle,
            text = singletons.matchingDeviceIdMessage,
            confirmButton = {
                TextButton(onClick = { viewModel.resolveAccessoryMetadataCollision(true) }, content = singletons.linkExistingText)
            },
            dismissButton = {
                TextButton(onClick = { viewModel.resolveAccessoryMetadataCollision(false) }, content = singletons.keepSeparateText)
            },
        )
    }
}

/**
 * Shows the ring's order row and turns pre-order results into an alert.
 */
@Composable
private fun RingPreorderCard(viewModel: SettingsViewModel) {
    val preordered by viewModel.ringPreordered.collectAsState()
    val busy by viewModel.ringPreorderBusy.collectAsState()
    var alert by remember { mutableStateOf<RingPreorderAlert?>(null) }
    // Each emitted alert replaces the one shown. The collector restarts only if the view model
    // changes.
    LaunchedEffect(viewModel) { viewModel.ringPreorderAlert.collect { alert = it } }
    CardDark {
        SettingsRow("Quanemex Ring", if (preordered) L10n.ringPreorderBadge else null, trailing = {
            if (busy) SmallProgress() else TextButton(onClick = viewModel::handleOrderNow) {
                Text(if (preordered) L10n.ringOrderDone else L10n.ringOrderNow)
            }
        })
    }
    // Only the done alert carries data, the email put into its message. Any dismissal clears the
    // local state, so a later emission can show an alert again.
    alert?.let { shown ->
        val (title, body) = when (shown) {
            is RingPreorderAlert.Done -> L10n.ringPreorderDoneTitle to L10n.ringPreorderDoneMsg(shown.email)
            RingPreorderAlert.Again -> L10n.ringPreorderAgainTitle to L10n.ringPreorderAgainMsg
            RingPreorderAlert.Failed -> L10n.ringPreorderFailTitle to L10n.ringPreorderFailMsg
        }
        AlertDialog(
            onDismissRequest = { alert = null },
            title = { Text(title) },
            text = { Text(body) },
            confirmButton = { TextButton(onClick = { alert = null }) { Text(L10n.hwOk) } },
        )
    }
}
