/*
 * Drives QuanemexAccessoryManager through one accessory's life against Robolectric's Bluetooth
 * shadows and the account's server. The shadow device answers every GATT connection with the
 * service nativeService builds, whose Device Info value carries deviceId. The test then expects
 * that same ID in the account's accessory record. Each later step waits on server or manager
 * state, so the order is fixed: discover, enrol, sync the name, select, remove from the account,
 * then revoke locally.
 */
package com.belmevo.app.accessory

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import ai.quanemex.devices.LogicalLink
import com.belmevo.app.service.StandInAccount
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * DV5: an accessory is found by its advertisement, enrolled over its native GATT service (Device
 * Info read, uplink notifications), selected, its metadata synced to the account, then revoked
 * and its account metadata removed.
 */
@RunWith(RobolectricTestRunner::class)
class AccessoryJobTest {
    private val account = StandInAccount()

    @After
    fun tearDown() = account.close()

    private val deviceId = "3f1c2b9a-8d7e-4c61-9a0b-5e4d3c2b1a09"
    /**
     * Served as the Device Info characteristic's value; its identity.device_id is the deviceId the
     * test later expects in the account's accessory record.
     */
    private val info = """{"spec":"device/1","wire_versions":[1],"model":"K1","firmware_version":"1.0",
        "max_message_bytes":512,"profiles":[],"identity":{"device_id":"$deviceId","display_name":"Pad"}}"""

    /**
     * A fresh service per connection: the down channel is writable, the up channel notifies and
     * Device Info is readable.
     */
    private fun nativeService() = BluetoothGattService(LogicalLink.Native.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        addCharacteristic(BluetoothGattCharacteristic(LogicalLink.Native.controlDownUuid, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        addCharacteristic(BluetoothGattCharacteristic(LogicalLink.Native.controlUpUuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
            // The standard Client Characteristic Configuration descriptor, which a client writes
            // to turn on the up channel's notifications.
            addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        })
        addCharacteristic(BluetoothGattCharacteristic(LogicalLink.Native.deviceInfoUuid, BluetoothGattCharacteristic.PROPERTY_READ, 0).apply {
            @Suppress("DEPRECATION") setValue(info.toByteArray())
        })
    }

    @Test
    fun anAccessoryIsFoundEnrolledSyncedAndRevoked() {
        shadowOf(account.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = account.context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(android.bluetooth.BluetoothAdapter.STATE_ON)
        val device: BluetoothDevice = adapter.getRemoteDevice("C0:FF:EE:00:00:01")
        shadowOf(device).setName("Pad")
        // Runs on each GATT connection to the device, so whichever client the manager opens
        // discovers the service and may subscribe to the up channel.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = nativeService()
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(LogicalLink.Native.controlUpUuid))
        }
        val manager = QuanemexAccessoryManager(account.context, account.api)
        // Hands a result with no scan record and RSSI -48 to every registered scan callback.
        // toList copies the callbacks first, so a callback that starts or stops a scan while being
        // called does not change the list being walked.
        fun advertise() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.toList()
            .forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -48, 0)) }

        manager.beginDiscovery()
        advertise()
        assertEquals(listOf(device.address), manager.discovered.value.map { it.address })

        manager.confirmEnrollment(device.address)
        // The device is advertised again after enrolment is confirmed, and the newest GATT client
        // the shadow holds is then reported connected.
        advertise()
        shadowOf(shadowOf(device).bluetoothGatts.last()).notifyConnection(device.address)
        // Enrolment counts as done once the single accessory has an account metadata key;
        // singleOrNull keeps this false while there are none or several.
        account.waitUntil("the enrolment") { manager.accessories.value.singleOrNull()?.accountMetadataKey != null }
        assertEquals(device.address, manager.selectedAddress.value)
        // The server's own record of the account, read directly rather than through the app.
        val cloud = account.server.cloud.of(account.server.account(StandInAccount.EMAIL)!!)
        assertEquals(deviceId, cloud.accessories.values.single().get("deviceId").asString)

        manager.updateMetadata(device.address, "Desk pad", "7", null, shareSessionLabels = true)
        // customName may be present as a JSON null, on which asString would throw, so it is
        // filtered out first.
        account.waitUntil("the synced name") { cloud.accessories.values.single().get("customName")?.takeIf { !it.isJsonNull }?.asString == "Desk pad" }
        manager.select(device.address)
        assertEquals(device.address, manager.selectedAddress.value)

        // The account record is awaited until it is gone before the local revoke, which must then
        // leave neither an accessory nor a selection.
        manager.removeAccountMetadata(device.address)
        account.waitUntil("the account metadata removed") { cloud.accessories.isEmpty() }
        manager.revokeLocal(device.address)
        assertTrue(manager.accessories.value.isEmpty())
        assertNull(manager.selectedAddress.value)
    }
}
