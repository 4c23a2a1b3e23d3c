// Stand-in for mcumgr-android's McuMgrException (see io/runtime/mcumgr/McuMgrTransport.kt).
package io.runtime.mcumgr.exception

open class McuMgrException(message: String) : Exception(message)
