package com.belmevo.app.ring

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import androidx.room.Room
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.websocket.UnifiedWSManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * DV1: a ring in pairing mode is found, added and bound to the account; after the app starts
 * again it reconnects to the bound ring on its own; forgetting it drops it from the phone.
 * DV3: the bound ring's heartbeat shows its status; quiet mode and a vibration test reach it.
 */
@RunWith(RobolectricTestRunner::class)
class RingJobTest {
    private val account = StandInAccount()
    private val db = Room.inMemoryDatabaseBuilder(account.context, QuanemexDatabase::class.java).allowMainThreadQueries().build()

    @After
    fun tearDown() = account.close()

    /** What the ring serves: protocol 3 INFO (claimed flag, hardware id, phone endpoint) and a pairing record with a nonce. */
    private var claimed = false
    private val hardware = "0A1B2C3D4E5F6071"

    private fun ringService() = BluetoothGattService(RingProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        fun characteristic(uuid: java.util.UUID, properties: Int, value: ByteArray? = null) =
            BluetoothGattCharacteristic(uuid, properties, 0).also { c ->
                @Suppress("DEPRECATION") value?.let { c.setValue(it) }
                if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) c.addDescriptor(BluetoothGattDescriptor(RingProtocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                addCharacteristic(c)
            }
        val id = hardware.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        characteristic(RingProtocol.INFO, BluetoothGattCharacteristic.PROPERTY_READ, byteArrayOf(3, if (claimed) 1 else 0) + id + byteArrayOf(1))
        characteristic(RingProtocol.PAIRING, BluetoothGattCharacteristic.PROPERTY_READ, byteArrayOf(1, 1, 30, 0) + ByteArray(16) { (it + 1).toByte() })
        characteristic(RingProtocol.CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE)
        characteristic(RingProtocol.EVT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        characteristic(RingProtocol.AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
    }

    private val adapter = account.context.getSystemService(BluetoothManager::class.java)!!.adapter
    private val device = adapter.getRemoteDevice("C0:FF:EE:00:00:02")
    /** What the phone wrote to the ring's control characteristic. */
    private val written = CopyOnWriteArrayList<ByteArray>()

    private fun ringConnects() = shadowOf(shadowOf(device).bluetoothGatts.last()).notifyConnection(device.address)

    /** The ring, found by its advertisement and added: bound to the account and READY. */
    private fun boundRing(ws: UnifiedWSManager = account.connect(relay = true)): RingManager {
        shadowOf(account.context as Application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = ringService()
            shadowOf(gatt).addDiscoverableService(service)
            listOf(RingProtocol.EVT, RingProtocol.AUDIO).forEach { shadowOf(gatt).allowCharacteristicNotification(service.getCharacteristic(it)) }
            shadowOf(gatt).setGattCallback(Recorder(shadowOf(gatt).gattCallback))
        }
        val ring = ringManager(account, db, ws)
        ring.startDiscovery()
        shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
            it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 0))
        }
        assertEquals(listOf(device.address), ring.discovered.value.map { it.first })
        ring.add(device.address)
        ringConnects()
        account.waitUntil("the bound ring") { ring.linkState.value == RingManager.Link.READY }
        return ring
    }

    /** Passes every callback on and keeps what was written to the control characteristic. */
    private inner class Recorder(private val app: BluetoothGattCallback) : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = app.onConnectionStateChange(g, status, state)
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = app.onMtuChanged(g, mtu, status)
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        @Deprecated("API < 33")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = @Suppress("DEPRECATION") app.onCharacteristicRead(g, c, status)
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = app.onCharacteristicRead(g, c, value, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = app.onCharacteristicChanged(g, c, value)
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION") if (c.uuid == RingProtocol.CTRL) written += c.value.copyOf()
            app.onCharacteristicWrite(g, c, status)
        }
    }

    private fun wrote(bytes: ByteArray) = written.any { it.contentEquals(bytes) }

    @Test
    fun aRingIsFoundBoundReconnectedAndForgotten() {
        val ws = account.connect(relay = true)
        val ring = boundRing(ws)
        val cloud = account.server.cloud.of(account.server.account(StandInAccount.EMAIL)!!)
        assertEquals(hardware, cloud.hardware.keys.single())
        assertEquals(device.address, ring.boundAddress)

        // The app starts again: the bound ring (now claimed) reconnects without a new add.
        ring.cancelConnection()
        claimed = true
        val restarted = ringManager(account, db, ws)
        account.waitUntil("the reconnect") { shadowOf(device).bluetoothGatts.size == 2 }
        ringConnects()
        account.waitUntil("the reconnected ring") { restarted.linkState.value == RingManager.Link.READY }

        restarted.disconnect(device.address, clearPairing = false)
        account.waitUntil("the forgotten ring") { restarted.boundAddress == null }
        assertEquals(RingManager.Link.IDLE, restarted.linkState.value)
        assertNull(restarted.discovered.value.firstOrNull())
    }

    @Test
    fun theRingReportsItsStatusAndTakesQuietModeAndAVibrationTest() {
        DeviceFeedback(account.context).setSilent(true)
        val ring = boundRing()
        // Quiet mode set on the phone reaches the ring when it connects.
        account.waitUntil("quiet mode sent") { wrote(RingProtocol.quiet(true)) }

        // A protocol-3 heartbeat: 80 %, charging, R2 tail.
        val heartbeat = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x83.toByte()).putInt(7).putInt(1).put(80).put(1).putShort(100).put(0).put(0).put(3).putShort(2).put(0).put(0).array()
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gatt.getService(RingProtocol.SERVICE).getCharacteristic(RingProtocol.EVT), heartbeat)
        account.waitUntil("the status") { ring.status.value.fresh }
        assertEquals(80, ring.status.value.batteryPct)
        assertEquals(true, ring.status.value.charging)

        ring.testPulse()
        account.waitUntil("the vibration test") { wrote(RingProtocol.hapticTest()) }
        DeviceFeedback(account.context).setSilent(false)
        ring.cancelConnection()
    }
}
