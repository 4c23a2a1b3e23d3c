/*
 * Runs BleManager end to end against a shadow pendant, the account's server and its voice relay.
 * connectedPendant grants permissions and makes the shadow device answer every GATT connection
 * with the pendant and device information services. It then delivers a pairable advertisement,
 * opens a new binding and stores the GATT client in gatt. notify uses that client to play the
 * pendant's notifications into the manager. Each test waits on server or manager state: binding
 * and holding, push-to-talk audio to the agent's reply, a failed verification, and a firmware
 * check and download.
 */
package com.belmevo.app.ble

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.room.Room
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.voice.spokenOpusFrames
import com.belmevo.app.voice.standInVoice
import com.belmevo.app.websocket.UnifiedWSManager
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * DV4: a pendant in its pairing window is found and bound, this phone becomes its holder, its
 * heartbeat shows the battery, a push-to-talk recording reaches the current agent as text, and a
 * disconnect releases the holder; its firmware check answers from the server, which serves the image.
 */
@RunWith(RobolectricTestRunner::class)
class PendantJobTest {
    private val account = StandInAccount()
    /**
     * An in-memory database for the voice built by standInVoice; queries are allowed on the main
     * thread, where Robolectric runs the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()
    /**
     * Unconfined collectors start at once in the launching thread, so the reply collector is
     * subscribed before the pendant speaks; tearDown cancels them before the account closes.
     */
    private val collectors = CoroutineScope(Dispatchers.Unconfined)

    @After
    fun tearDown() {
        collectors.cancel()
        account.close()
    }

    /**
     * hardwareId false leaves out the hardware ID characteristic, which the verification-failure
     * test relies on.
     */
    private fun pendantService(hardwareId: Boolean = true) = BluetoothGattService(BleGattProfile.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) = BluetoothGattCharacteristic(uuid, properties, 0).also { c ->
            @Suppress("DEPRECATION") value?.let { c.setValue(it) }
            // Every notifying characteristic gets a configuration descriptor, so the manager can
            // turn its notifications on.
            if (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) {
                c.addDescriptor(BluetoothGattDescriptor(BleGattProfile.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            }
            addCharacteristic(c)
        }
        // PND-0042 is the key the bound hardware record is later looked up by on the server.
        if (hardwareId) characteristic(BleGattProfile.CHAR_HARDWARE_ID, BluetoothGattCharacteristic.PROPERTY_READ, "PND-0042".toByteArray())
        // Laid out like BleBindingPolicyTest's pairing record: flags 1, a 60-second window, then a
        // 16-byte nonce of multiples of 7.
        characteristic(BleGattProfile.CHAR_PAIRING, BluetoothGattCharacteristic.PROPERTY_READ, byteArrayOf(1, 1, 60, 0) + ByteArray(16) { (it * 7).toByte() })
        characteristic(BleGattProfile.CHAR_TEXT_CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        characteristic(BleGattProfile.CHAR_AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        characteristic(BleGattProfile.CHAR_HEARTBEAT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    }

    /** The device information service: firmware, board and model. */
    private fun deviceInformation() = BluetoothGattService(BleGattProfile.SERVICE_DIS, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        // pin-v3 is also the board the firmware test publishes its image for.
        mapOf(BleGattProfile.CHAR_FIRMWARE_REV to "1.4.2", BleGattProfile.CHAR_HARDWARE_REV to "pin-v3", BleGattProfile.CHAR_MODEL_NUMBER to "Quanemex PIN")
            .forEach { (uuid, value) -> addCharacteristic(BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ, 0).also { @Suppress("DEPRECATION") it.setValue(value.toByteArray()) }) }
    }

    /**
     * Set by connectedPendant to the newest GATT client; notify called before that throws, since
     * the property is uninitialized.
     */
    private lateinit var gatt: BluetoothGatt

    /** The pendant, found while its side button holds the pairing window open, bound to the account and connected. */
    private fun boundPendant(ws: UnifiedWSManager): BleManager = connectedPendant(ws).also { pendant ->
        account.waitUntil("the bound pendant") { pendant.connectionState.value == BleConnectionState.CONNECTED }
    }

    /** The pendant found in its pairing window and its link opened for a new binding. */
    private fun connectedPendant(ws: UnifiedWSManager, hardwareId: Boolean = true): BleManager {
        shadowOf(account.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = account.context.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        val device = adapter.getRemoteDevice("C0:FF:EE:00:00:03")
        shadowOf(device).setName("Pin")
        // Runs for each connection, so every GATT client the manager opens finds both services and
        // may subscribe to each notifying characteristic.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = pendantService(hardwareId)
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(gatt).addDiscoverableService(deviceInformation())
            service.characteristics.filter { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 }
                .forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
        }
        // Transcription goes through SttUploader with the offline transcriber behind it, and
        // replies come from the voice standInVoice builds over ws.
        val pendant = BleManager(
            account.context, account.api, ws, SttUploader(account.auth, OfflineFileStt(account.context)),
            standInVoice(account, db, ws), account.auth, DeviceFeedback(account.context),
        )

        // Found while its side button holds the pairing window open (service data bit 0).
        pendant.startDeviceDiscovery()
        // ScanRecord.parseFromBytes is hidden from apps, so it is called by reflection. The bytes
        // form one service-data record whose last byte, 1, sets bit 0, the pairable flag.
        val advertisement = ReflectionHelpers.callStaticMethod<ScanRecord>(
            ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, byteArrayOf(4, 0x16, 0xF0.toByte(), 0xFF.toByte(), 1)),
        )
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, advertisement, -45, 0))
        }
        // The discovery list must hold exactly this device, marked pairable from its
        // advertisement.
        assertTrue(pendant.discoveredDevices.value.single().isPairable)
        pendant.connectToAddress(device.address, BleConnectionPurpose.EXPLICIT_NEW_BINDING)
        // The client connectToAddress just opened, which is then reported connected.
        gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).notifyConnection(device.address)
        return pendant
    }

    /**
     * Delivers value as a notification on the pendant service's characteristic, through the
     * callback the manager registered with gatt.
     */
    private fun notify(uuid: UUID, value: ByteArray) =
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gatt.getService(BleGattProfile.SERVICE).getCharacteristic(uuid), value)

    @Test
    fun aPendantIsBoundHeldAndItsPushToTalkReachesTheAgent() {
        val ws = account.connect(relay = true)
        val replies = CopyOnWriteArrayList<String>()
        // Every agent message's content is collected, so the assertion below can require exactly
        // one reply.
        collectors.launch { ws.agentMessage.collect { replies += it.content } }
        val pendant = boundPendant(ws)
        val cloud = account.server.cloud.of(account.server.account(StandInAccount.EMAIL)!!)
        // The server's hardware record, keyed by the hardware ID characteristic's value; !! fails
        // the test if binding did not register it.
        val bound = cloud.hardware["PND-0042"]!!
        account.waitUntil("the holder") { bound.getAsJsonObject("holder") != null }

        notify(BleGattProfile.CHAR_HEARTBEAT, byteArrayOf(4, 0, 1, 0, 0x0E, 0xA6.toByte()))
        // This is asserted without waiting, so the heartbeat must update batteryPercent within
        // onCharacteristicChanged.
        assertEquals(50, pendant.batteryPercent.value)

        val frames = spokenOpusFrames("hi pendant")
        // Start packet: type 1, the Opus codec, then four zero bytes.
        notify(BleGattProfile.CHAR_AUDIO, byteArrayOf(1, BleGattProfile.CODEC_OPUS.toByte(), 0, 0, 0, 0))
        // One data packet per frame: type 2, the index as two big-endian bytes, then the frame.
        frames.forEachIndexed { i, frame -> notify(BleGattProfile.CHAR_AUDIO, byteArrayOf(2, (i shr 8).toByte(), i.toByte()) + frame) }
        // End packet: type 3, two zero bytes, then the frame count big-endian; 5 frames give 3, 0,
        // 0, 0, 5.
        notify(BleGattProfile.CHAR_AUDIO, byteArrayOf(3, 0, 0, (frames.size shr 8).toByte(), frames.size.toByte()))
        account.waitUntil("the agent's reply") { replies.isNotEmpty() }
        // The reply quotes the transcript of the spoken tones, so this also checks transcription
        // end to end.
        assertEquals("You said: \"hi pendant\" (2 words).", replies.single())

        // Disconnecting hands the pendant back: this phone stops being its holder.
        pendant.disconnect()
        // The same hardware record is read again until its holder entry is gone.
        account.waitUntil("the holder released") { bound.getAsJsonObject("holder") == null }
        assertEquals(BleConnectionState.IDLE, pendant.connectionState.value)
    }

    @Test
    fun aPendantWithoutItsHardwareIdFailsVerificationInsteadOfHanging() {
        val pendant = connectedPendant(account.connect(relay = true), hardwareId = false)
        // Without the hardware ID, the binding status must reach VERIFY_FAILED rather than staying
        // in verification.
        account.waitUntil("the failed verification") { pendant.bindingStatus.value == BleBindingStatus.VERIFY_FAILED }
        pendant.disconnect()
    }

    @Test
    fun theFirmwareCheckAnswersFromTheServerWhichServesTheImage() {
        // A 1.5.0 image for board pin-v3, above the pendant's 1.4.2, built as a signed MCUboot
        // image over 512 counting bytes.
        account.server.publishFirmware("pin-v3", "1.5.0", mcubootImage(ByteArray(512) { it.toByte() }), "Faster pairing")
        val pendant = boundPendant(account.connect(relay = true))
        // Charging, so the update is not held back for power.
        notify(BleGattProfile.CHAR_HEARTBEAT, byteArrayOf(4, 0, 1, 2, 0x0E, 0xA6.toByte()))
        // firmwareTarget stays null until the device information has been read.
        account.waitUntil("the device information") { pendant.firmwareTarget() != null }
        val firmware = FirmwareUpdateManager(account.context, pendant, FirmwareUpdateApi(account.auth, account.store), account.store)

        firmware.checkForUpdate("PND-0042")
        // Any phase but Checking ends the wait; the next line then requires it to be Available.
        account.waitUntil("the check") { firmware.state.value.phase != FirmwareUpdatePhase.Checking }
        assertEquals(FirmwareUpdatePhase.Available, firmware.state.value.phase)
        assertEquals("1.5.0", firmware.state.value.info?.version)
        assertEquals("Faster pairing", firmware.state.value.info?.changelog)

        // The signed image downloads and passes its checks; this build has no SMP transport to write it with.
        firmware.startUpdate()
        // The update must end in Failed with the error code prepare_failed.
        account.waitUntil("the update's end") { firmware.state.value.phase == FirmwareUpdatePhase.Failed }
        assertEquals("prepare_failed", firmware.state.value.errorCode)
        pendant.disconnect()
    }
}
