// Stand-in for mcumgr-android's image response (see io/runtime/mcumgr/McuMgrTransport.kt).
package io.runtime.mcumgr.response.img

/** SMP return code; 0 is success. */
class McuMgrImageResponse(val rc: Int) {
    val isSuccess: Boolean get() = rc == 0
}
