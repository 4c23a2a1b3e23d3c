// Stand-in for mcumgr-android's BLE transport (see McuMgrTransport.kt): it keeps its settings and
// observers but opens no GATT connection, since this build carries no SMP implementation.
package io.runtime.mcumgr.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import io.runtime.mcumgr.McuMgrTransport

class McuMgrBleTransport(context: Context, val device: BluetoothDevice) : McuMgrTransport {
    private val observers = mutableListOf<McuMgrTransport.ConnectionObserver>()
    var loggingEnabled = false
        private set
    var maxPacketLength = 20
        private set

    fun setLoggingEnabled(enabled: Boolean) { loggingEnabled = enabled }

    fun setMaxPacketLength(length: Int) { maxPacketLength = length }

    override fun addObserver(observer: McuMgrTransport.ConnectionObserver) { observers += observer }

    /** Releasing tells every observer the link is gone, as a real disconnect would. */
    override fun release() {
        val current = observers.toList()
        observers.clear()
        current.forEach { it.onDisconnected() }
    }
}
