/*
 * Normalizes raw usage numbers, which may be null, NaN or infinite, into an OfficialWindow, then
 * turns that window into short card text in Chinese or English. The output of officialWindow feeds
 * connectionCard, which returns null when there is no window. shouldRefresh separately spaces out
 * fetch attempts.
 */
package com.belmevo.app.ui.cursor

import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/** Cursor official usage window and the connection-card text built from it. */
object CursorUsagePolicy {
    private const val REFRESH_MIN_MS = 60_000L

    data class OfficialWindow(
        val remainingCents: Int?,
        val limitCents: Int?,
        val usedPercent: Double,
        val remainingPercent: Int,
        val resetsAtMs: Long?,
    )

    data class ConnectionCard(
        val title: String,
        val detail: String,
        val usedPercent: Double,
    )

    fun officialWindow(
        remainingCents: Double?,
        limitCents: Double?,
        usedPercent: Double?,
        remainingPercent: Double?,
        resetsAtSec: Double?,
    ): OfficialWindow? {
        val remaining = remainingCents?.takeIf { it.isFinite() }?.roundToInt()
        val limit = limitCents?.takeIf { it.isFinite() }?.roundToInt()

        var used = usedPercent?.takeIf { it.isFinite() }?.coerceIn(0.0, 100.0)
        /**
         * Used percent is derived only when it is not given directly. For example, limit 2000 and
         * remaining 500 give (1500 / 2000) × 100 = 75.0.
         */
        if (used == null && remaining != null && limit != null && limit > 0) {
            val spent = (limit - remaining).toDouble()
            used = (spent / limit * 100.0).coerceIn(0.0, 100.0)
        }
        /**
         * A limit alone, or a remaining percent alone, is not enough to build a window.
         */
        if (used == null && remaining == null) return null

        /**
         * With no remainingPercent, the same example gives 500 / 2000 = 25. With only used 75.4,
         * it gives 100 − 75 = 25.
         */
        val percentLeft = when {
            remainingPercent != null && remainingPercent.isFinite() ->
                remainingPercent.roundToInt().coerceIn(0, 100)
            remaining != null && limit != null && limit > 0 ->
                (remaining.toDouble() / limit * 100.0).roundToInt().coerceIn(0, 100)
            else -> (100 - (used ?: 0.0).roundToInt()).coerceIn(0, 100)
        }

        /**
         * Converts seconds to milliseconds. Any fraction of a millisecond is truncated.
         */
        val resetMs = resetsAtSec
            ?.takeIf { it.isFinite() }
            ?.let { (it * 1000.0).toLong() }

        return OfficialWindow(
            remainingCents = remaining,
            limitCents = limit,
            usedPercent = used ?: (100 - percentLeft).toDouble(),
            remainingPercent = percentLeft,
            resetsAtMs = resetMs,
        )
    }

    fun dollars(cents: Int): String = "$%.2f".format(cents / 100.0)

    fun connectionCard(
        window: OfficialWindow?,
        nowMs: Long,
        zh: Boolean,
    ): ConnectionCard? {
        val w = window ?: return null
        val title = if (zh) "本月额度" else "Included usage"
        val parts = mutableListOf<String>()
        // Shows dollars when remaining cents are known. Otherwise it falls back to the percent
        // left.
        w.remainingCents?.let { cents ->
            val left = dollars(cents)
            parts += if (zh) "剩余 $left" else "$left left"
        } ?: run {
            parts += if (zh) "剩余 ${w.remainingPercent}%" else "${w.remainingPercent}% left"
        }
        val reset = w.resetsAtMs
        // Reset times at or before now are omitted. The label is a medium date with no time.
        if (reset != null && reset > nowMs) {
            val label = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(reset))
            parts += if (zh) "重置 $label" else "Resets $label"
        }
        return ConnectionCard(
            title = title,
            detail = parts.joinToString(" · "),
            usedPercent = w.usedPercent,
        )
    }

    fun shouldRefresh(lastAttemptMs: Long, nowMs: Long): Boolean {
        // A value of zero or less means no earlier attempt, so refresh right away.
        if (lastAttemptMs <= 0L) return true
        return nowMs - lastAttemptMs >= REFRESH_MIN_MS
    }
}
