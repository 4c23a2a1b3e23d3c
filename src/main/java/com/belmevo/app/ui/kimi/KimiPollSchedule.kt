/*
 * Paces polling. admit lets a poll through once nextAllowed has passed and books the next slot 1.5
 * s later. limited moves nextAllowed out by the header's delay or by exponential backoff, and
 * succeeded resets the failure count.
 */
package com.belmevo.app.ui.kimi

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import kotlin.math.max

internal class KimiPollSchedule {
    companion object { const val INTERVAL_MS = 2_000L }
    var nextAllowed = 0L
        private set
    var failures = 0
        private set
    fun delay(now: Long) = (nextAllowed - now).coerceAtLeast(0)
    fun admit(now: Long): Boolean {
        if (delay(now) > 0) return false
        // 2,000 − 500 gives a 1,500 ms gap between admitted polls.
        nextAllowed = now + INTERVAL_MS - 500
        return true
    }
    fun limited(header: String?, now: Long, wallNow: Long = System.currentTimeMillis()) {
        failures = (failures + 1).coerceAtMost(6)
        // The header is read as seconds or as an RFC 1123 date. The abs check drops NaN and
        // infinities, and the wait is clamped to 1–120 s. Example: a header of "300" gives 120 s.
        // With no usable header, the third failure gives 2³ = 8 s, and the sixth gives 64, capped
        // to 60.
        val wait = (header?.toDoubleOrNull() ?: runCatching { (ZonedDateTime.parse(header, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - wallNow) / 1000.0 }.getOrNull())?.takeIf { abs(it) <= Double.MAX_VALUE }?.coerceIn(1.0, 120.0)
            ?: (1L shl failures).coerceAtMost(60).toDouble()
        // max keeps any later deadline that is already set.
        nextAllowed = max(nextAllowed, now + (wait * 1_000).toLong())
    }
    fun succeeded() { failures = 0 }
}
