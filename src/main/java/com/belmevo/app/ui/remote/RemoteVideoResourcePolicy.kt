/*
 * Turns periodic video receive statistics into throttled feedback carrying decode pressure,
 * playout pressure, thermal limiting, codec fallback and a bitrate estimate. Each consume call
 * feeds one sample through two hysteresis counters, on decode utilization and on jitter buffer
 * delay, so a label changes only after several consecutive samples agree. The last sent values and
 * time decide whether a new message goes out or null is returned.
 */
package com.belmevo.app.ui.remote

import kotlin.math.round

internal class RemoteVideoResourcePolicy {
    var pressure = "unknown"
        private set
    var playoutPressure = "unknown"
        private set
    private var decodeGood = 0
    private var decodeBad = 0
    private var decodeAt: Long? = null
    private var playoutGood = 0
    private var playoutBad = 0
    private var playoutAt: Long? = null
    private var sequence = 0L
    private var sentPressure: String? = null
    private var sentPlayout: String? = null
    private var sentThermal: Boolean? = null
    private var sentCodecFallback: String? = null
    private var sentAt: Long? = null

    fun consume(
        averageDecodeTimeMs: Double?,
        decodedFrames: Long?,
        intervalSeconds: Double?,
        averageJitterBufferDelayMs: Double?,
        bytesReceived: Long?,
        thermalLimited: Boolean,
        refreshRequested: Boolean,
        nowMillis: Long,
        codecFallback: String? = null
    ): RemoteVideoFeedback? {
        // The interval counts only if finite and within (0, 10] seconds, which also guarantees the
        // later non-null assertions on intervalSeconds.
        val validInterval = intervalSeconds?.takeIf(Double::isFinite)?.let { it > 0 && it <= 10 } == true
        if (averageDecodeTimeMs != null && averageDecodeTimeMs.isFinite() && averageDecodeTimeMs >= 0 && decodedFrames != null && decodedFrames > 0 && validInterval) {
            val previous = decodeAt
            // A gap over 15 seconds since the last valid sample restarts both streaks, so old
            // samples never combine with new ones.
            if (previous == null || nowMillis - previous > 15_000) {
                decodeGood = 0
                decodeBad = 0
            }
            decodeAt = nowMillis
            // Share of the sampling interval spent decoding frames.
            val utilization = averageDecodeTimeMs * decodedFrames / (intervalSeconds!! * 1000)
            // Example: 10 ms times 60 frames over 1 s gives 0.6, the middle band, which clears
            // both streaks; three samples at 0.65 or above set limited, five at 0.35 or below set
            // normal.
            when {
                utilization >= 0.65 -> {
                    decodeBad = minOf(3, decodeBad + 1)
                    decodeGood = 0
                    if (decodeBad >= 3) pressure = "limited"
                }
                utilization <= 0.35 -> {
                    decodeGood = minOf(5, decodeGood + 1)
                    decodeBad = 0
                    if (decodeGood >= 5) pressure = "normal"
                }
                else -> {
                    decodeGood = 0
                    decodeBad = 0
                }
            }
        } else {
            val previous = decodeAt
            // A sample with exactly zero decoded frames within 15 seconds keeps the current
            // pressure; any other invalid sample, or a stale history, resets it to unknown.
            if (decodedFrames != 0L || previous == null || nowMillis - previous > 15_000) {
                pressure = "unknown"
                decodeGood = 0
                decodeBad = 0
            }
        }
        val previousPlayout = playoutAt
        // Checked before the new sample applies, so playout pressure reverts to unknown when no
        // valid jitter sample arrived in the last 15 seconds.
        if (previousPlayout == null || nowMillis - previousPlayout > 15_000) {
            playoutPressure = "unknown"
            playoutGood = 0
            playoutBad = 0
        }
        if (averageJitterBufferDelayMs != null && averageJitterBufferDelayMs.isFinite() && averageJitterBufferDelayMs >= 0 && decodedFrames != null && decodedFrames > 0 && validInterval) {
            playoutAt = nowMillis
            // Two delays in a row of 250 ms or more mark limited, five of 120 ms or less mark
            // normal, and values between clear both streaks.
            if (averageJitterBufferDelayMs >= 250) {
                playoutBad = minOf(2, playoutBad + 1)
                playoutGood = 0
                if (playoutBad >= 2) playoutPressure = "limited"
            } else if (averageJitterBufferDelayMs <= 120) {
                playoutGood = minOf(5, playoutGood + 1)
                playoutBad = 0
                if (playoutGood >= 5) playoutPressure = "normal"
            } else {
                playoutGood = 0
                playoutBad = 0
            }
        }
        val changed = pressure != sentPressure
            || playoutPressure != sentPlayout
            || thermalLimited != sentThermal
            || codecFallback != sentCodecFallback
        val sentAt = sentAt
        // Unless refresh is requested, a message waits 1 second after the last send when a value
        // changed and 5 seconds otherwise; returning null leaves the sent state untouched.
        if (!refreshRequested && sentAt != null && nowMillis - sentAt < if (changed) 1_000 else 5_000) return null
        // Stop before the sequence exceeds the largest integer a double holds exactly.
        if (sequence >= 9_007_199_254_740_991L) return null
        sequence += 1
        this.sentAt = nowMillis
        sentPressure = pressure
        sentPlayout = playoutPressure
        sentThermal = thermalLimited
        sentCodecFallback = codecFallback
        // Bytes times 8 over seconds over 1000 gives kilobits per second, e.g. 125000 bytes over 1
        // s gives 1000; non-finite or oversized results become null.
        val bitrate = if (bytesReceived != null && validInterval) {
            (maxOf(0L, bytesReceived) * 8.0 / intervalSeconds!! / 1000.0)
                .takeIf(Double::isFinite)
                ?.takeIf { it < Long.MAX_VALUE.toDouble() }
                ?.let { round(it).toLong() }
        } else null
        // refreshRequested is passed as true or null, never false.
        return RemoteVideoFeedback(sequence, pressure, thermalLimited, playoutPressure, refreshRequested.takeIf { it }, bitrate, decodedFrames, codecFallback)
    }
}
