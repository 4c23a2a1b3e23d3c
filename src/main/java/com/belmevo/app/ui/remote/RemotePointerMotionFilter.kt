/*
 * Turns raw pointer deltas into whole-pixel moves with speed-based acceleration. Each apply scales
 * the delta by a gain picked from speed, adds the sub-pixel leftover from the previous call,
 * rounds, and keeps the new leftover; reset drops it.
 */
package com.belmevo.app.ui.remote

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class RemotePointerMotionFilter {
    private var remainderX = 0.0
    private var remainderY = 0.0

    fun reset() {
        remainderX = 0.0
        remainderY = 0.0
    }

    fun apply(dx: Double, dy: Double, elapsedSeconds: Double): Pair<Double, Double> {
        // Non-finite input or non-positive time yields no movement and leaves the leftover
        // untouched.
        if (!dx.isFinite() || !dy.isFinite() || !elapsedSeconds.isFinite() || elapsedSeconds <= 0) return 0.0 to 0.0
        // Time is capped at 50 ms, so a 5 px move after a one-second pause still counts as 100
        // px/s.
        val speed = hypot(dx, dy) / minOf(elapsedSeconds, 0.050)
        // Acceleration gain grows smoothly with pointer speed
        val gain = when {
            speed <= 35 -> 1.0
            speed < 300 -> interpolate(1.0, 1.2, (speed - 35) / 265)
            speed < 900 -> interpolate(1.2, 1.6, (speed - 300) / 600)
            else -> 1.6
        }
        val scaledX = dx * gain + remainderX
        val scaledY = dy * gain + remainderY
        if (!scaledX.isFinite() || !scaledY.isFinite()) return 0.0 to 0.0
        val wholeX = round(scaledX)
        val wholeY = round(scaledY)
        // Carry the sub-pixel part over to the next movement
        remainderX = scaledX - wholeX
        remainderY = scaledY - wholeY
        return wholeX to wholeY
    }

    // Smoothstep interpolation between start and end
    private fun interpolate(start: Double, end: Double, fraction: Double): Double {
        val bounded = min(1.0, max(0.0, fraction))
        return start + (end - start) * bounded * bounded * (3 - 2 * bounded)
    }

    /**
     * Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
     */
    private fun round(value: Double): Double = sign(value) * floor(abs(value) + 0.5)
}
