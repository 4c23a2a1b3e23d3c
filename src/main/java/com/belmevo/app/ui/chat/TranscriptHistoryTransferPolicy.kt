/*
 * Keeps an adaptive byte budget for history transfers within one scope string. The budget starts
 * at 24 KiB, or at 192 KiB for an initial paper, and grows from measured throughput. budget is
 * called before a request and marks the time the budget was last fresh. received and failed report
 * the outcome and are ignored once the scope has changed.
 */
package com.belmevo.app.ui.chat

import kotlin.math.max
import kotlin.math.min

internal class TranscriptHistoryTransferPolicy {
    companion object {
        const val minimumBytes = 24 * 1024
        const val maximumBytes = 192 * 1024
        const val sourceRecords = 240

        /**
         * True only when start is a valid index below before and count covers exactly the tail
         * from start; for example, before 10, start 7 and count 3 gives true.
         */
        fun contiguous(before: Int, start: Int, count: Int): Boolean =
            start in 0 until before &&
                count == before - start
    }

    private var scope = ""
    private var freshSince = Double.NEGATIVE_INFINITY
    private var bytes = minimumBytes
    private var lastFailedSinceSuccess = false

    fun budget(scope: String, now: Double, initialPaper: Boolean = false): Int {
        if (this.scope != scope) {
            this.scope = scope
            lastFailedSinceSuccess = false
            bytes = if (initialPaper) {
                maximumBytes
            } else {
                minimumBytes
            }
        } else if (now - freshSince > 60 || now < freshSince) {
            bytes = if (initialPaper && !lastFailedSinceSuccess) {
                maximumBytes
            } else {
                minimumBytes
            }
        }
        freshSince = now
        return bytes
    }

    fun received(
        scope: String,
        requested: Int,
        responseBytes: Int,
        elapsed: Double,
        now: Double,
    ) {
        // Samples are dropped if they belong to another scope, were sized by an outdated budget,
        // returned 1024 bytes or fewer, or have an unusable elapsed time.
        if (
            this.scope != scope ||
            requested != bytes ||
            responseBytes <= 1024 ||
            !elapsed.isFinite() ||
            elapsed <= 0
        ) {
            return
        }
        lastFailedSinceSuccess = false
        // Worked example: requested 24576, a 40000-byte response and elapsed 0.5 give throughput
        // 80000. Doubled this is 160000, which is capped at twice the request, so the next budget
        // is 49152. Elapsed is floored at 0.05.
        val throughput = min(responseBytes, requested * 2) / maxOf(0.05, elapsed)
        bytes = max(
            minimumBytes,
            minOf(requested * 2.0, minOf(maximumBytes.toDouble(), throughput * 2)).toInt(),
        )
        freshSince = now
    }

    fun failed(scope: String) {
        if (this.scope != scope) return
        bytes = minimumBytes
        lastFailedSinceSuccess = true
    }
}
