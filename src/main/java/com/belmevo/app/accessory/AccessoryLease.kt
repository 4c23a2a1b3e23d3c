/*
 * Gives one owner a handle on QuanemexAccessoryManager: start, stop and send all pass this lease,
 * and the manager answers through its two callbacks.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceMessage

class AccessoryLease internal constructor(
    val owner: String,
    private val manager: QuanemexAccessoryManager,
    internal val onMessage: (DeviceMessage) -> Unit,
    internal val onConnection: (Boolean) -> Unit
) {
    /**
     * The lease itself never writes this flag.
     */
    internal var active = false

    fun start() = manager.activate(this)
    fun stop() = manager.release(this)
    fun send(message: DeviceMessage): Boolean = manager.send(message, this)
}
