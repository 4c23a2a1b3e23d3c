/*
 * Callback contract for device link events: readiness changes, control messages, audio frames and
 * transport failures.
 */
package com.belmevo.app.accessory

import ai.quanemex.devices.DeviceAudioFrame
import ai.quanemex.devices.DeviceMessage

interface DeviceAudioCallbacks {
    fun onConnection(ready: Boolean)
    fun onControl(message: DeviceMessage)
    fun onFrame(frame: DeviceAudioFrame)
    fun onTransportFailure()
}
