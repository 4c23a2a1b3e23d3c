/*
 * Formats an update timestamp, given as ISO-8601 text or as Unix seconds or milliseconds, into a
 * short age label such as now, 5m, 3h or 2d. Once the timestamp is a week old, the label is a
 * month-and-day date instead.
 */
package com.belmevo.app.ui.cursor

import com.belmevo.app.util.L10n

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

/** Compact relative recency labels for each cloud-session sidebar row. */
internal object CursorSidebarRecency {
    fun label(updatedAt: String?, nowMs: Long = System.currentTimeMillis(), isZh: Boolean = L10n.isZh): String? {
        val timestampMs = parse(updatedAt) ?: return null
        // Age is counted from nowMs, so a timestamp in the future gives a negative age and reads
        // as now.
        val seconds = (nowMs - timestampMs) / 1000.0
        if (seconds < 45.0) return if (isZh) "刚刚" else "now"
        // Counts truncate, so 45 to 59 seconds would give 0; max turns that into 1m, and 7,199
        // seconds gives 1h.
        if (seconds < 3_600.0) return "${max((seconds / 60.0).toInt(), 1)}m"
        if (seconds < 86_400.0) return "${max((seconds / 3_600.0).toInt(), 1)}h"
        if (seconds < 604_800.0) return "${max((seconds / 86_400.0).toInt(), 1)}d"
        // Anything seven days old or older shows a calendar day in the device time zone.
        val format = DateTimeFormatter.ofPattern(if (isZh) "M月d日" else "MMM d")
            .withLocale(if (isZh) Locale.CHINA else Locale.US)
            .withZone(ZoneId.systemDefault())
        return format.format(Instant.ofEpochMilli(timestampMs))
    }

    private fun parse(raw: String?): Long? {
        val value = raw?.trim().orEmpty()
        if (value.isEmpty()) return null
        // Non-ISO text is read as a number: above 1e10 it is taken as milliseconds, and above 1e9
        // up to 1e10 it is taken as seconds and multiplied by 1000.
        return runCatching { Instant.parse(value).toEpochMilli() }.getOrElse {
            val numeric = value.toDoubleOrNull() ?: return null
            // Accept both Unix seconds and milliseconds; reject tiny epochs.
            if (numeric > 1_000_000_000.0) {
                (if (numeric > 10_000_000_000.0) numeric else numeric * 1_000.0).toLong()
            } else {
                null
            }
        }
    }
}
