package com.belmevo.app.ui.navigation

import kotlin.math.abs

/**
 * Tuning constants for the iOS-style side drawers, kept in one place.
 *
 * - drawerWidth = clamp(screenWidth*0.88, 320, 390)
 * - spring(response 0.3, damping 0.8)
 * - rubberbandOverscroll(c 0.55): x * d * 0.55 / (d + 0.55 * x)
 * - hysteresis 10pt, edge start band 48pt wide
 */
object DrawerMotion {
    /**
     * Drawer width examples: a 393 screen gives 345.84; 360 gives 316.8, raised to MIN_WIDTH 320;
     * 480 gives 422.4, capped at MAX_WIDTH 390.
     */
    const val WIDTH_FRACTION = 0.88f

    const val MIN_WIDTH = 320f

    const val MAX_WIDTH = 390f

    const val RUBBERBAND_CONSTANT = 0.55f

    /**
     * Also reused by the gesture handler as the tap distance on release.
     */
    const val HYSTERESIS = 10f

    /**
     * Touches within this distance of either screen edge count as edge starts.
     */
    const val EDGE_WIDTH = 48f

    const val CORNER_RADIUS = 26f

    const val SCRIM_OPACITY = 0.16f

    const val SPRING_RESPONSE = 0.3

    const val SPRING_DAMPING_RATIO = 0.8f

    /**
     * Deceleration rate used for the release projection:
     * projected = x + (vx/1000 × decelerationRate) / (1 − decelerationRate)
     */
    const val DECELERATION_RATE = 0.998f

    /**
     * Drawer width for the given screen width:
     * clamp(screenWidth × 0.88, 320, 390).
     */
    fun drawerWidth(screenWidth: Float): Float =
        minOf(maxOf(screenWidth * WIDTH_FRACTION, MIN_WIDTH), MAX_WIDTH)

    /**
     * Content scale relative to the 393pt reference screen width: screens at least 393 wide
     * render at 1:1, narrower ones are scaled down proportionally.
     */
    fun contentScale(screenWidth: Float): Float =
        if (screenWidth <= 0f) 1f else minOf(1f, screenWidth / IOS_REFERENCE_SCREEN_WIDTH)

    /** The reference logical screen width used by [contentScale]. */
    const val IOS_REFERENCE_SCREEN_WIDTH = 393f

    /**
     * Horizontal/vertical ownership decision:
     * `|dx| > |dy| && (inward == 0 || sign(dx) == sign(inward))`.
     */
    fun claimsDrag(dx: Float, dy: Float, inward: Float): Boolean =
        abs(dx) > abs(dy) && (inward == 0f || dx * inward > 0f)

    /**
     * Rubber-band elastic overshoot.
     * rubberbandOverscroll(x, d, c) = x × d × c / (d + c × x); symmetric for negatives.
     */
    fun rubberband(overshoot: Float, dimension: Float, constant: Float = RUBBERBAND_CONSTANT): Float {
        val magnitude = abs(overshoot)
        // A zero or negative dimension would make the denominator zero or negative, so both it and
        // a zero overshoot yield no offset.
        if (dimension <= 0f || magnitude <= 0f) return 0f
        // The result never reaches the dimension. With x 100, d 390, c 0.55: 21450 / 445 ≈ 48.2.
        val elastic = (magnitude * dimension * constant) / (dimension + constant * magnitude)
        return if (overshoot < 0f) -elastic else elastic
    }

    /**
     * Release projection: estimates where the current position heads given the release
     * velocity and the deceleration rate.
     *
     * @param current current offset position
     * @param velocity velocity on that axis (pt/s)
     */
    fun project(current: Float, velocity: Float, decelerationRate: Float = DECELERATION_RATE): Float {
        val decay = 1f - decelerationRate
        // A rate of exactly 1 would divide by zero, so no projection is added.
        if (decay == 0f) return current
        // With 1000 pt/s at the default 0.998: 1 × 0.998 / 0.002 = 499 pt beyond current.
        return current + (velocity / 1000f) * decelerationRate / decay
    }

    /** Nearness-based snap target; ties go to the open position. */
    fun snapTarget(projected: Float, openTx: Float, closedTx: Float): Float =
        if (abs(projected - openTx) <= abs(projected - closedTx)) openTx else closedTx

    /**
     * Panel offset for the given drag. The closed position lies `width + OFFSCREEN_PADDING`
     * off-screen on the panel's side; the panel never passes its open position, and a drag
     * beyond the closed position is damped with [rubberband].
     */
    fun panelOffset(leading: Boolean, width: Float, onScreen: Boolean, drag: Float): Float {
        val offscreen = width + OFFSCREEN_PADDING
        val closedX = if (leading) -offscreen else offscreen
        val base = if (onScreen) 0f else closedX
        val offset = base + drag
        // Clamp so the panel never moves past its open position.
        val symmetric = if (leading) minOf(0f, offset) else maxOf(0f, offset)
        // With the clamp above, only one branch below can apply per side. For leading, symmetric
        // never exceeds 0, so only the lower branch damps. For trailing, it is never below 0.
        val lower = minOf(closedX, 0f) // leading = -offscreen, trailing = 0
        val upper = maxOf(closedX, 0f) // leading = 0, trailing = +offscreen
        return when {
            // Leading example: width 345 gives offscreen 357. A drag of -400 while closed
            // overshoots by -400, damped to about -134.3, so the offset is about -491.3.
            symmetric < lower -> lower + rubberband(symmetric - lower, width)
            symmetric > upper -> upper + rubberband(symmetric - upper, width)
            else -> symmetric
        }
    }

    /**
     * Extra distance beyond the panel width so a closed panel sits fully off-screen.
     */
    const val OFFSCREEN_PADDING = 12f
}
