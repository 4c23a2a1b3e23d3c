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
import android.content.Context
import com.belmevo.app.audio.OfflineFileStt
import com.belmevo.app.audio.SttUploader
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.local.DictionaryStore
import com.belmevo.app.data.local.QuanemexDatabase
import com.belmevo.app.service.StandInAccount
import com.belmevo.app.voice.standInVoice
import com.belmevo.app.websocket.UnifiedWSManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

/** The ring manager with the voice pipeline it hands recordings to, joined as the app's graph joins them. */
internal fun ringManager(account: StandInAccount, db: QuanemexDatabase, ws: UnifiedWSManager): RingManager = account.run {
    RingManager(context, api, auth, standInVoice(account, db, ws), DeviceFeedback(context), SttUploader(auth, OfflineFileStt(context)), DictionaryStore(context))
}.also { ring ->
    // The manager takes the signed-in account on its own thread and resets its state then (the
    // found list among it); it is used once that is done, or has long been done.
    ring._found.value = listOf("" to null)
    val settled = System.currentTimeMillis() + 2_000
    account.waitUntil("the account taken") { ring.discovered.value.isEmpty() || System.currentTimeMillis() > settled }
    ring._found.value = emptyList()
}

/**
 * A ring in pairing mode over Robolectric's Bluetooth: it serves INFO for [protocol] (claimed flag,
 * hardware id, and on protocol 3 the phone endpoint) and a pairing record with a nonce, notifies
 * events and audio (and on protocol 2 health), and keeps what the phone writes to its control
 * characteristic.
 */
internal class StandInRing(private val context: Context, private val protocol: Int = 3) {
    var claimed = false
    val hardware = "0A1B2C3D4E5F6071"
    val adapter: BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter
    val device = adapter.getRemoteDevice("C0:FF:EE:00:00:02")
    /** What the phone wrote to the ring's control characteristic. */
    val written = CopyOnWriteArrayList<ByteArray>()

    init {
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = service()
            shadowOf(gatt).addDiscoverableService(service)
            service.characteristics.filter { it.properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY }.forEach { shadowOf(gatt).allowCharacteristicNotification(it) }
            shadowOf(gatt).setGattCallback(Recorder(shadowOf(gatt).gattCallback))
        }
    }

    fun grantBluetooth() = shadowOf(context.applicationContext as Application)
        .grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)

    /** Heard by every scan running now. */
    fun advertise() = shadowOf(adapter.bluetoothLeScanner).scanCallbacks.forEach {
        it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -40, 0))
    }

    /** The phone's last connection attempt gets through. */
    fun connects() = shadowOf(shadowOf(device).bluetoothGatts.last()).notifyConnection(device.address)

    fun wrote(bytes: ByteArray) = written.any { it.contentEquals(bytes) }

    /** A heartbeat on the event characteristic: [battery] %, docked in its case; protocol 3 adds the R2 tail (charging). */
    fun heartbeat(battery: Int) {
        val beat = if (protocol == 3) {
            ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN)
                .put(0x83.toByte()).putInt(7).putInt(1).put(battery.toByte()).put(1).putShort(100).put(0).put(0).put(3).putShort(2).put(0).put(0)
        } else {
            ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .put(0x83.toByte()).putInt(7).putInt(1).put(battery.toByte()).put(4).putShort(100).put(0).put(0).put(protocol.toByte())
        }.array()
        val gatt = shadowOf(device).bluetoothGatts.last()
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, gatt.getService(RingProtocol.SERVICE).getCharacteristic(RingProtocol.EVT), beat)
    }

    private fun service() = BluetoothGattService(RingProtocol.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY).apply {
        fun characteristic(uuid: UUID, properties: Int, value: ByteArray? = null) =
            BluetoothGattCharacteristic(uuid, properties, 0).also { c ->
                @Suppress("DEPRECATION") value?.let { c.setValue(it) }
                if (properties == BluetoothGattCharacteristic.PROPERTY_NOTIFY) c.addDescriptor(BluetoothGattDescriptor(RingProtocol.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
                addCharacteristic(c)
            }
        val id = hardware.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        val info = byteArrayOf(protocol.toByte(), if (claimed) 1 else 0) + id + if (protocol == 3) byteArrayOf(1) else byteArrayOf()
        characteristic(RingProtocol.INFO, BluetoothGattCharacteristic.PROPERTY_READ, info)
        characteristic(RingProtocol.PAIRING, BluetoothGattCharacteristic.PROPERTY_READ, byteArrayOf(1, 1, 30, 0) + ByteArray(16) { (it + 1).toByte() })
        characteristic(RingProtocol.CTRL, BluetoothGattCharacteristic.PROPERTY_WRITE)
        characteristic(RingProtocol.EVT, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        characteristic(RingProtocol.AUDIO, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
        if (protocol == 2) characteristic(RingProtocol.HEALTH, BluetoothGattCharacteristic.PROPERTY_NOTIFY)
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
}
