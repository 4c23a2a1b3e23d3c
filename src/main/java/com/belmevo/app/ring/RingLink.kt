/*
 * Keeps a Bluetooth LE link to a ring and hands its data to a Listener. It scans for the ring
 * service, connects, raises the MTU and discovers services. It then reads the info and pairing
 * characteristics and turns on notifications, bonding first if the ring requires it. All GATT
 * requests go through one queue with at most one operation in flight: each callback finishes the
 * active operation through done(), which starts the next. Every callback, timer and public method
 * locks this instance, and callbacks ignore any gatt that is no longer current. A session counter
 * rises on each connection so listeners and send() can reject work meant for an earlier link.
 */
package com.belmevo.app.ring

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelUuid

import androidx.core.content.ContextCompat

import java.util.ArrayDeque
import java.util.UUID

/**
 * Permissions are checked once per call path, by canScan() in startScan() and canConnect() in
 * connect(), rather than before each Bluetooth call.
 */
@SuppressLint("MissingPermission")
class RingLink(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Every callback runs while this instance's monitor is held, so a listener may call back into
     * RingLink on the same thread without blocking.
     */
    interface Listener {
        fun onFound(address: String, name: String?)
        fun onScanFailed() {}
        /**
         * session identifies this link for later send() calls, and pairing is a fresh copy of the
         * 20-byte record read from the ring.
         */
        fun onReady(address: String, session: Long, info: RingProtocol.Info, pairing: ByteArray)
        /**
         * reconnecting is true when the link was opened with autoConnect; the gatt then stays open
         * so the system can reconnect.
         */
        fun onDisconnected(address: String, session: Long, reconnecting: Boolean)
        fun onPairingFailed(address: String)
        fun onEvent(event: RingProtocol.Event, session: Long)
        fun onAudio(chunk: RingProtocol.AudioChunk, session: Long)
        fun onHealthEvent(event: RingProtocol.Event, session: Long)
        fun onHealthChunk(chunk: RingProtocol.AudioChunk, session: Long)
    }

    /**
     * Queued GATT requests: Read reads a characteristic, Notify turns on notifications through its
     * CCCD, and Write writes to CTRL and reports the outcome to its completion.
     */
    private sealed interface Op {
        data class Read(val uuid: UUID) : Op
        data class Notify(val uuid: UUID) : Op
        data class Write(val bytes: ByteArray, val completion: ((Boolean) -> Unit)?) : Op
    }

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val main = Handler(Looper.getMainLooper())
    /**
     * send() rejects new writes once 64 operations are waiting, but setup operations are queued
     * without that limit.
     */
    private val ops = ArrayDeque<Op>()
    private val audio = RingAudioAssembler()
    private val healthAudio = RingAudioAssembler()
    private var gatt: BluetoothGatt? = null
    /**
     * The operation awaiting its callback; while it is set, pump() starts nothing else.
     */
    private var active: Op? = null
    private var scanning = false
    private var info: RingProtocol.Info? = null
    private var pairing: ByteArray? = null
    private var eventOn = false
    private var audioOn = false
    private var healthOn = false
    /**
     * The default ATT MTU; send() allows mtu - 3 bytes, so only 20 until negotiation succeeds.
     */
    private var mtu = 23
    /**
     * While true the queue is paused until the bond receiver sees BOND_BONDED.
     */
    private var awaitingBond = false
    /**
     * The session whose 45-second setup timer is armed; it is cleared once the link is ready.
     */
    private var setupSession: Long? = null
    private var target: String? = null
    /**
     * True when the link uses autoConnect, which also disables the 60-second connect timeout.
     */
    private var background = false
    @Volatile var connected = false
        private set
    @Volatile var session = 0L
        private set

    /**
     * BOND_BONDED restarts the notification steps that were dropped when bonding began, and
     * BOND_NONE ends the link as a pairing failure; BOND_BONDING is ignored. Broadcasts for other
     * devices, or arriving when no bond is awaited, do nothing.
     */
    private val bondReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) = synchronized(this@RingLink) {
            val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
            val g = gatt ?: return@synchronized
            if (device == null || device.address != target || !awaitingBond) return@synchronized
            when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                BluetoothDevice.BOND_BONDED -> {
                    awaitingBond = false
                    enqueue(Op.Notify(RingProtocol.EVT))
                    enqueue(Op.Notify(RingProtocol.AUDIO))
                    if (info?.protocol == 2) enqueue(Op.Notify(RingProtocol.HEALTH))
                }
                BluetoothDevice.BOND_NONE -> fail(g, pairing = true)
            }
        }
    }

    /**
     * Registered at construction, so bond changes during any later connection are seen.
     */
    init {
        ContextCompat.registerReceiver(
            context.applicationContext,
            bondReceiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    private val scanCallback = object : ScanCallback() {
        // Results are only passed on while scanning is true, so callbacks arriving after
        // stopScan() are dropped.
        override fun onScanResult(type: Int, result: ScanResult) = synchronized(this@RingLink) {
            if (scanning) listener.onFound(result.device.address, result.scanRecord?.deviceName)
        }

        override fun onScanFailed(errorCode: Int) = synchronized(this@RingLink) {
            if (scanning) {
                scanning = false
                listener.onScanFailed()
            }
        }
    }

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) = synchronized(this@RingLink) {
            if (gatt != g) return@synchronized
            when (state) {
                BluetoothProfile.STATE_CONNECTED -> {
                    // Clears state left from any earlier link and fails its pending writes before
                    // the new session starts.
                    reset()
                    val currentSession = ++session
                    if (status != BluetoothGatt.GATT_SUCCESS ||
                        !runCatching { g.requestMtu(517) }.getOrDefault(false)
                    ) fail(g)
                    else {
                        setupSession = currentSession
                        // If this session has not become ready within 45 seconds and the gatt is
                        // unchanged, the link is dropped.
                        main.postDelayed({ current(g) { if (setupSession == currentSession && !connected) fail(g) } }, 45_000L)
                    }
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // The session is captured before reset() so the listener is told which link
                    // ended.
                    val disconnectedSession = session
                    reset()
                    listener.onDisconnected(g.device.address, disconnectedSession, background)
                    // A background link keeps its gatt open so autoConnect can bring it back; a
                    // foreground link is closed and forgotten.
                    if (!background) {
                        gatt = null
                        runCatching { g.close() }
                    }
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, value: Int, status: Int) = synchronized(this@RingLink) {
            if (gatt != g) return@synchronized
            // An MTU below 54 is refused, and finishDiscovery() checks the same limit; at 54,
            // writes can carry 51 bytes.
            if (status != BluetoothGatt.GATT_SUCCESS || value < 54) fail(g)
            else {
                mtu = value
                if (!runCatching { g.discoverServices() }.getOrDefault(false)) fail(g)
            }
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = synchronized(this@RingLink) {
            if (gatt != g) return@synchronized
            val service = g.getService(RingProtocol.SERVICE)
            // These five characteristics are required for every ring; HEALTH is checked only after
            // INFO shows protocol 2.
            val complete = status == BluetoothGatt.GATT_SUCCESS && service != null &&
                listOf(RingProtocol.INFO, RingProtocol.PAIRING, RingProtocol.CTRL, RingProtocol.EVT, RingProtocol.AUDIO)
                    .all { service.getCharacteristic(it) != null }
            if (!complete) fail(g) else {
                // The steps run in this order, and finishDiscovery() after each one fires only
                // when info, pairing and both notification flags are in place.
                enqueue(Op.Read(RingProtocol.INFO))
                enqueue(Op.Read(RingProtocol.PAIRING))
                enqueue(Op.Notify(RingProtocol.EVT))
                enqueue(Op.Notify(RingProtocol.AUDIO))
            }
        }

        @Deprecated("API < 33")
        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) =
            onRead(g, c, c.value ?: byteArrayOf(), status)

        override fun onCharacteristicRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) =
            onRead(g, c, value, status)

        private fun onRead(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray, status: Int) = synchronized(this@RingLink) {
            if (gatt != g) return@synchronized
            // Reads that do not match the active Read are ignored.
            if ((active as? Op.Read)?.uuid != c.uuid) return@synchronized
            if (status != BluetoothGatt.GATT_SUCCESS) fail(g) else when (c.uuid) {
                RingProtocol.INFO -> {
                    info = RingProtocol.parseInfo(value)
                    if (info == null) fail(g)
                    else if (info?.protocol == 2) {
                        if (g.getService(RingProtocol.SERVICE)?.getCharacteristic(RingProtocol.HEALTH) == null) fail(g)
                        else { enqueue(Op.Notify(RingProtocol.HEALTH)); done(true); finishDiscovery(g) }
                    } else { done(true); finishDiscovery(g) }
                }
                // Pairing record: 20 bytes, first byte 1
                RingProtocol.PAIRING -> if (value.size != 20 || value[0] != 1.toByte()) fail(g)
                else { pairing = value.copyOf(); done(true); finishDiscovery(g) }
                else -> { done(true); finishDiscovery(g) }
            }
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = synchronized(this@RingLink) {
            if (gatt != g) return@synchronized
            val uuid = d.characteristic.uuid
            if ((active as? Op.Notify)?.uuid != uuid) return@synchronized
            // Authentication/encryption errors: the ring has to be bonded before notifications can be enabled
            if (status in setOf(5, 15, 137)) {
                // If the device is already bonded, the error counts as a pairing failure.
                // Otherwise the active op is cleared, queued Notify ops are removed, the queue
                // pauses and bonding starts; the bond receiver queues the notification steps
                // again. The link fails only if createBond() fails and no bonding is in progress.
                if (g.device.bondState == BluetoothDevice.BOND_BONDED) fail(g, pairing = true) else {
                    awaitingBond = true
                    active = null
                    ops.removeAll { it is Op.Notify }
                    if (!runCatching { g.device.createBond() }.getOrDefault(false) && g.device.bondState != BluetoothDevice.BOND_BONDING) {
                        fail(g, pairing = true)
                    }
                }
            } else if (status != BluetoothGatt.GATT_SUCCESS) fail(g) else {
                if (uuid == RingProtocol.EVT) eventOn = true
                if (uuid == RingProtocol.AUDIO) audioOn = true
                if (uuid == RingProtocol.HEALTH) healthOn = true
                done(true); finishDiscovery(g)
            }
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = synchronized(this@RingLink) {
            // Only CTRL writes finish the active Write, and the GATT status becomes the
            // completion's result.
            if (gatt != g || c.uuid != RingProtocol.CTRL) return@synchronized
            if (active is Op.Write) done(status == BluetoothGatt.GATT_SUCCESS)
        }

        @Deprecated("API < 33")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            val uuid = c.uuid
            // The older callback can carry a null value, which is dropped.
            onNotify(g, uuid, c.value ?: return)
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) =
            onNotify(g, c.uuid, value)

        private fun onNotify(g: BluetoothGatt, uuid: UUID, value: ByteArray) = synchronized(this@RingLink) {
            // Notifications are dropped until the link is ready, so nothing reaches the listener
            // before onReady.
            if (gatt != g || !connected) return@synchronized
            when (uuid) {
                RingProtocol.EVT -> {
                    RingProtocol.parseEvent(value)?.let { listener.onEvent(it, session) }
                    // For protocol 2 the same EVT payload is also parsed as a health event, so
                    // both callbacks may fire for one notification.
                    if (info?.protocol == 2) RingProtocol.parseHealthEvent(value)?.let { listener.onHealthEvent(it, session) }
                }
                RingProtocol.HEALTH -> if (info?.protocol == 2) healthAudio.receive(value)?.let { listener.onHealthChunk(it, session) }
                RingProtocol.AUDIO -> audio.receive(value)?.let { listener.onAudio(it, session) }
            }
        }
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
    /**
     * Android 12 and later need BLUETOOTH_SCAN; older versions need fine location.
     */
    private fun canScan() = granted(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_SCAN else Manifest.permission.ACCESS_FINE_LOCATION)
    /**
     * BLUETOOTH_CONNECT exists only from Android 12, so earlier versions pass.
     */
    fun canConnect() = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || granted(Manifest.permission.BLUETOOTH_CONNECT)

    @Synchronized
    fun startScan(): Boolean {
        // Returns false with no permission, no LE scanner, or when startScan throws.
        if (scanning) return true
        if (!canScan()) return false
        val scanner = adapter?.bluetoothLeScanner ?: return false
        val started = runCatching {
            scanner.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(RingProtocol.SERVICE)).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                scanCallback,
            )
        }.isSuccess
        scanning = started
        return started
    }

    @Synchronized
    fun stopScan() {
        if (scanning) runCatching { adapter?.bluetoothLeScanner?.stopScan(scanCallback) }
        scanning = false
    }

    @Synchronized
    fun connect(address: String, bondIfNeeded: Boolean): Boolean {
        // Any earlier gatt is closed and a new session starts; bondIfNeeded = false gives a
        // background link opened with autoConnect.
        stopScan()
        if (!canConnect()) return false
        val device = runCatching { adapter?.getRemoteDevice(address) }.getOrNull() ?: return false
        runCatching { gatt?.disconnect(); gatt?.close() }
        gatt = null
        reset()
        target = address
        background = !bondIfNeeded
        val wantedSession = ++session
        val opened = runCatching { device.connectGatt(context, background, callback, BluetoothDevice.TRANSPORT_LE) }.getOrNull() ?: return false
        gatt = opened
        // The timeout applies only to foreground links, and only if the same gatt and session are
        // still current and not yet ready.
        if (!background) main.postDelayed({ synchronized(this) { if (gatt == opened && session == wantedSession && !connected) fail(opened) } }, 60_000L)
        return true
    }

    /** Reconnects in the background to the ring this account already bound. */
    fun connectPersisted(address: String): Boolean = connect(address, bondIfNeeded = false)

    /** Stops scanning and drops any link, as an account switch requires. */
    @Synchronized
    fun teardown() {
        stopScan()
        disconnect()
    }

    @Synchronized
    fun disconnect() {
        // A null target makes the bond receiver ignore later broadcasts. Removing every posted
        // callback cancels all setup, connect and operation timeouts.
        target = null
        main.removeCallbacksAndMessages(null)
        val current = gatt
        gatt = null
        reset()
        runCatching { current?.disconnect(); current?.close() }
    }

    /**
     * Keeps session and gatt as they are. Pending writes get false only after the queue is
     * cleared, so a completion that calls send() sees an empty, unready link.
     */
    private fun reset() {
        connected = false
        info = null
        pairing = null
        eventOn = false
        audioOn = false
        mtu = 23
        awaitingBond = false
        audio.reset()
        healthAudio.reset()
        healthOn = false
        setupSession = null
        val pending = (listOfNotNull(active) + ops.toList()).filterIsInstance<Op.Write>()
        active = null
        ops.clear()
        pending.forEach { it.completion?.invoke(false) }
    }

    /**
     * Ignores a gatt that is no longer current. A pairing failure reports onPairingFailed instead
     * of onDisconnected, and a link that fails here is never reported as reconnecting.
     */
    private fun fail(g: BluetoothGatt, pairing: Boolean = false) {
        if (g != gatt) return
        val disconnectedAddress = g.device.address
        val disconnectedSession = session
        gatt = null
        reset()
        runCatching { g.disconnect(); g.close() }
        if (pairing) listener.onPairingFailed(disconnectedAddress) else listener.onDisconnected(disconnectedAddress, disconnectedSession, false)
    }

    @Synchronized
    fun send(bytes: ByteArray, expectedSession: Long = session, completion: ((Boolean) -> Unit)? = null) {
        if (!connected || gatt == null || session != expectedSession ||
            bytes.size > mtu - 3 || ops.size >= 64
        ) return completion?.invoke(false) ?: Unit
        enqueue(Op.Write(bytes.copyOf(), completion))
    }

    private fun enqueue(op: Op) {
        ops.add(op)
        pump()
    }

    /**
     * Starts the next operation unless one is in flight or the queue is waiting for a bond.
     */
    private fun pump() {
        if (active != null || awaitingBond) return
        val g = gatt ?: return
        val op = ops.poll() ?: return
        val service = g.getService(RingProtocol.SERVICE)
        if (service == null) {
            (op as? Op.Write)?.completion?.invoke(false)
            return fail(g)
        }
        active = op
        val started = runCatching {
            when (op) {
                is Op.Read -> service.getCharacteristic(op.uuid)?.let(g::readCharacteristic) ?: false
                is Op.Notify -> {
                    val c = service.getCharacteristic(op.uuid)
                    // Notifications need both the local enable and a CCCD write; before API 33,
                    // the value is set on the descriptor before writing it.
                    c != null && g.setCharacteristicNotification(c, true) && c.getDescriptor(RingProtocol.CCCD)?.let {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeDescriptor(it, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS
                        else { it.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE; g.writeDescriptor(it) }
                    } == true
                }
                is Op.Write -> {
                    val c = service.getCharacteristic(RingProtocol.CTRL)
                    when {
                        c == null -> false
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU -> { @Suppress("DEPRECATION") run { c.value = op.bytes; c.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; g.writeCharacteristic(c) } }
                        else -> g.writeCharacteristic(c, op.bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS
                    }
                }
            }
        }.getOrDefault(false)
        // active is already set, so the reset() inside fail() completes a failed Write with false.
        if (!started) return fail(g)
        // Drop the link if the operation gets no callback in time
        main.postDelayed({ synchronized(this) { if (gatt == g && active === op) fail(g) } }, 10_000L)
    }

    private fun done(success: Boolean) {
        // active is cleared before the completion runs, so a completion can queue a new write,
        // which pump() then starts.
        val completed = active as? Op.Write
        active = null
        completed?.completion?.invoke(success)
        pump()
    }

    private fun finishDiscovery(g: BluetoothGatt) {
        // Returns until both reads have finished; after that it marks the link ready once, the
        // first time every requirement holds.
        val ringInfo = info ?: return
        val ringPairing = pairing ?: return
        if (!connected && eventOn && audioOn && mtu >= 54 &&
            (ringInfo.protocol != 2 || healthOn)
        ) {
            connected = true
            setupSession = null
            listener.onReady(g.device.address, session, ringInfo, ringPairing.copyOf())
        }
    }

    /**
     * Runs the action only if g is still the current gatt, under the instance lock.
     */
    private inline fun current(g: BluetoothGatt, action: () -> Unit) = synchronized(this) {
        if (gatt == g) action()
    }
}
