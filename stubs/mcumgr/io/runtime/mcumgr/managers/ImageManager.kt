// Stand-in for mcumgr-android's image group manager (see io/runtime/mcumgr/McuMgrTransport.kt):
// with no SMP transport the request cannot reach the device and reports that as an error.
package io.runtime.mcumgr.managers

import io.runtime.mcumgr.McuMgrCallback
import io.runtime.mcumgr.McuMgrTransport
import io.runtime.mcumgr.exception.McuMgrException
import io.runtime.mcumgr.response.img.McuMgrImageResponse

class ImageManager(private val transport: McuMgrTransport) {
    /** Erases the secondary image slot. */
    fun erase(callback: McuMgrCallback<McuMgrImageResponse>) {
        callback.onError(McuMgrException(NO_TRANSPORT))
    }

    companion object {
        const val NO_TRANSPORT = "SMP transport is not available in this build"
    }
}
