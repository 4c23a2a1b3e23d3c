package ai.quanemex.devices

object DeviceBattery {
    const val SERVICE_UUID: String = "0000180f-0000-1000-8000-00805f9b34fb"
    const val LEVEL_CHARACTERISTIC_UUID: String = "00002a19-0000-1000-8000-00805f9b34fb"

    /** Returns the Bluetooth GATT battery level represented by [bytes], or null if malformed. */
    fun decodeLevel(bytes: ByteArray): Int? =
        if (bytes.size == 1) (bytes[0].toInt() and 0xff).coerceAtMost(100) else null
}
