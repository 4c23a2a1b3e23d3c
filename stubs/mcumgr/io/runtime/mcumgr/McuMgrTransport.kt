// Stand-in for the mcumgr-android library (io.runtime.mcumgr), which no registry serves: only the
// members that ble/FirmwareUpdateManager.kt and ring/RingFirmwareUpdater.kt call. It parses MCUboot
// images for real; it has no SMP transport, so every request to a device fails with McuMgrException.
package io.runtime.mcumgr

import io.runtime.mcumgr.exception.McuMgrException

/** A link to a device that speaks SMP. */
interface McuMgrTransport {
    interface ConnectionObserver {
        fun onConnected()
        fun onDisconnected()
    }

    fun addObserver(observer: ConnectionObserver)
    fun release()
}

/** Answer to one asynchronous request. */
interface McuMgrCallback<T> {
    fun onResponse(response: T)
    fun onError(error: McuMgrException)
}
