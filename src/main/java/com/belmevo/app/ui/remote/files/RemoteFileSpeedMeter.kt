/*
 * Estimates transfer speed from timestamped cumulative byte counts: it keeps samples within a
 * sliding window and divides the byte change by the time change between the oldest and newest
 * samples.
 */
package com.belmevo.app.ui.remote.files

import kotlin.collections.ArrayDeque

class RemoteFileSpeedMeter {
    private val samples = ArrayDeque<Pair<Double, Long>>()

    fun record(bytes: Long, atSeconds: Double) {
        val last = samples.lastOrNull()
        // A smaller count than the last sample means the counter restarted, so older samples are
        // dropped.
        if (last != null && bytes < last.second) {
            samples.clear()
        }
        samples.addLast(atSeconds to bytes)
        while (samples.size > 2 && atSeconds - samples.first().first > WINDOW_SECONDS) {
            samples.removeFirst()
        }
    }

    fun reset() {
        samples.clear()
    }

    fun bytesPerSecond(atSeconds: Double): Double {
        val first = samples.firstOrNull() ?: return 0.0
        val last = samples.last()
        if (last.first <= first.first) return 0.0
        // No sample within the window of the query time yields zero.
        if (atSeconds - last.first > WINDOW_SECONDS) return 0.0
        val bytesDelta = last.second - first.second
        val timeDelta = last.first - first.first
        return bytesDelta.toDouble() / timeDelta
    }

    companion object {
        const val WINDOW_SECONDS = 3.0
    }
}
