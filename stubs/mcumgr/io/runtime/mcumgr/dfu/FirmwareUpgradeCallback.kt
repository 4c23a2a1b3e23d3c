// Stand-in for mcumgr-android's DFU callbacks (see io/runtime/mcumgr/McuMgrTransport.kt).
package io.runtime.mcumgr.dfu

import io.runtime.mcumgr.exception.McuMgrException

interface FirmwareUpgradeController {
    fun pause()
    fun resume()
    fun cancel()
}

interface FirmwareUpgradeCallback<S> {
    fun onUpgradeStarted(controller: FirmwareUpgradeController)
    fun onStateChanged(prevState: S, newState: S)
    fun onUpgradeCompleted()
    fun onUpgradeFailed(state: S, error: McuMgrException)
    fun onUpgradeCanceled(state: S)
    fun onUploadProgressChanged(bytesSent: Int, imageSize: Int, timestamp: Long)
}
