package com.belmevo.app.ui.nextingtasks

import kotlin.math.max

/**
 * Pure placement math for the draggable floating console button.
 *
 * A placement is a vertical `fraction` (0=top, 1=bottom) along the usable band
 * plus a `trailing` side ([Placement.trailing] = centerX >= width/2). Keeping
 * this free of Compose/state lets the composable just reflect these values.
 */
object QuickConsolePlacementPolicy {
    const val BUTTON_SIZE = 46.0
    const val EDGE_INSET = 8.0
    const val DEFAULT_FRACTION = 0.62

    data class Placement(val trailing: Boolean, val fraction: Double)

    /** Snaps a release point to a side and a vertical fraction. */
    fun snap(centerX: Double, centerY: Double, width: Double, minY: Double, maxY: Double): Placement =
        Placement(trailing = centerX >= width / 2.0, fraction = fraction(centerY, minY, maxY))

    /** Clamps a mid-drag finger x into the leading..trailing lane; falls back
     *  to the middle when the lane is empty. */
    fun dragCenterX(x: Double, width: Double, safeLeading: Double = 0.0, safeTrailing: Double = 0.0): Double {
        /**
         * The lane keeps the whole button EDGE_INSET clear of each side. For example, width 400
         * with no safe insets gives 31..369.
         */
        val lo = safeLeading + EDGE_INSET + BUTTON_SIZE / 2.0
        val hi = width - safeTrailing - EDGE_INSET - BUTTON_SIZE / 2.0
        if (hi <= lo) return width / 2.0
        return x.coerceIn(lo, hi)
    }

    /** Top-left origin of the button for a placement within the band. */
    fun origin(
        placement: Placement,
        width: Double,
        minY: Double,
        maxY: Double,
        safeLeading: Double = 0.0,
        safeTrailing: Double = 0.0,
    ): Pair<Double, Double> {
        val x = if (placement.trailing) width - safeTrailing - EDGE_INSET - BUTTON_SIZE
        else safeLeading + EDGE_INSET
        val hi = maxY - BUTTON_SIZE
        // When the band is shorter than the button, the fraction is ignored and y pins to minY.
        if (hi <= minY) return x to max(minY, hi)
        // Out-of-range fractions pin to top or bottom. For example, 0.5 on band 100..600 gives y
        // 327.
        val f = placement.fraction.coerceIn(0.0, 1.0)
        return x to minY + (hi - minY) * f
    }

    /** Vertical fraction clamped to the centerY band. */
    fun fraction(centerY: Double, minY: Double, maxY: Double): Double {
        val hi = minY + BUTTON_SIZE / 2.0
        val lo = maxY - BUTTON_SIZE / 2.0
        // A band too short to move in reports the bottom, 1.0.
        if (lo <= hi) return 1.0
        // For band 100..600, centers 123..577 map to 0..1, so centerY 350 gives 0.5.
        return ((centerY - hi) / (lo - hi)).coerceIn(0.0, 1.0)
    }
}
