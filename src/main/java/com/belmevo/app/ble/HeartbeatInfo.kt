/*
 * Parses a device heartbeat packet into a counter, recording and charging flags and an optional
 * battery voltage, and maps that voltage linearly onto a 0–100 percent scale.
 */
package com.belmevo.app.ble

data class HeartbeatInfo(
    val counter: Int,
    val isRecording: Boolean,
    val isCharging: Boolean,
    val batteryMillivolts: Int?,
) {
    /**
     * The voltage is scaled linearly between MIN_MV and MAX_MV and clamped, so 3,750 mV gives 450
     * / 900 * 100 = 50, and 4,300 mV clamps to 100. Null or non-positive millivolts give null.
     */
    val batteryPercent: Int?
        get() = batteryMillivolts?.takeIf { it > 0 }?.let {
            (((it - MIN_MV) / (MAX_MV - MIN_MV).toFloat()) * 100f).toInt().coerceIn(0, 100)
        }

    companion object {
        private const val PACKET_HEARTBEAT = 0x04
        const val MIN_MV = 3_300
        const val MAX_MV = 4_200

        // Layout: type, big-endian counter, flags, optional big-endian battery millivolts.
        fun parse(data: ByteArray): HeartbeatInfo? {
            // Packets shorter than four bytes or with another type byte return null. A 4- or
            // 5-byte packet has no battery reading.
            if (data.size < 4 || (data[0].toInt() and 0xFF) != PACKET_HEARTBEAT) return null
            val counter = ((data[1].toInt() and 0xFF) shl 8) or (data[2].toInt() and 0xFF)
            val flags = data[3].toInt() and 0xFF
            val batteryMillivolts = if (data.size >= 6) {
                ((data[4].toInt() and 0xFF) shl 8) or (data[5].toInt() and 0xFF)
            } else {
                null
            }
            return HeartbeatInfo(
                counter = counter,
                isRecording = flags and 0x01 != 0,
                isCharging = flags and 0x02 != 0,
                batteryMillivolts = batteryMillivolts,
            )
        }
    }
}
