/*
 * Adds up consecutive zero-byte intervals; any non-zero or missing sample resets the total.
 */
package com.belmevo.app.ui.remote

class RemoteInboundSilencePolicy {
    private var silentSeconds = 0.0

    fun consume(transportBytesReceived: Long?, intervalSeconds: Double?): Boolean {
        if (transportBytesReceived == null || intervalSeconds == null || transportBytesReceived != 0L) {
            silentSeconds = 0.0
            return false
        }
        val previous = silentSeconds
        silentSeconds += intervalSeconds
        // True only on the sample that crosses the limit: intervals of 1.0, 1.0, 1.0 return false,
        // true, false.
        return previous < SILENT_SECONDS_BEFORE_RECOVERY &&
            silentSeconds >= SILENT_SECONDS_BEFORE_RECOVERY
    }

    fun reset() { silentSeconds = 0.0 }

    companion object {
        // Silence must last this long before recovery is requested.
        const val SILENT_SECONDS_BEFORE_RECOVERY = 2.0
    }
}
