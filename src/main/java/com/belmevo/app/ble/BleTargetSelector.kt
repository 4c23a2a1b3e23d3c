package com.belmevo.app.ble

object BleTargetSelector {
    /** Auto-connect only when the device address matches the target address. */
    fun shouldAutoConnect(deviceAddress: String, targetAddress: String?): Boolean =
        targetAddress != null && deviceAddress.equals(targetAddress, ignoreCase = true)
}
