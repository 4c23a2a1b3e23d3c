/*
 * Turns the scroll geometry of the materialized timeline into one attach or unload decision.
 * decide checks the attach triggers first, then a hard row cap, then height hysteresis. Nothing
 * unloads until above plus below exceeds 40 screens, and a trim aims back at 30 screens while
 * leaving 6 screens of margin on the trimmed side.
 */
package com.belmevo.app.ui.cc

import kotlin.math.max
import kotlin.math.min

/**
 * Hysteretic retention policy for CC's live, materialized timeline.
 * Attach zones are small; retained zones are large.
 */
object CCPaperWindowPolicy {
    const val keepScreens = 30.0
    const val localAttachTriggerScreens = 3.0
    const val unloadAboveScreens = 40.0
    const val unloadMarginScreens = 6.0
    const val hardRowCap = 2_000
    const val trimRowsTo = 1_500
    const val memoryWarningKeepScreens = 10.0

    const val openEntries = 480
    const val attachPageEntries = 240
    const val locateRadiusEntries = 120
    const val detachedTailEntries = 512
    const val bigGapRecords = 2_000

    data class Limits(
        val localAttachTriggerScreens: Double,
        val unloadAboveScreens: Double,
        val keepScreens: Double,
        val unloadMarginScreens: Double,
        val hardRowCap: Int,
        val trimRowsTo: Int,
    )

    val limits = Limits(
        localAttachTriggerScreens = localAttachTriggerScreens,
        unloadAboveScreens = unloadAboveScreens,
        keepScreens = keepScreens,
        unloadMarginScreens = unloadMarginScreens,
        hardRowCap = hardRowCap,
        trimRowsTo = trimRowsTo,
    )

    data class Geometry(
        val above: Double,
        val below: Double,
        val viewport: Double,
        val rows: Int,
        val following: Boolean,
    )

    sealed interface Decision {
        data object None : Decision
        data object AttachOlder : Decision
        data object AttachNewer : Decision
        data class UnloadHead(val height: Double, val rows: Int) : Decision
        data class UnloadTail(val height: Double, val rows: Int) : Decision
    }

    fun decide(
        g: Geometry,
        canAttachOlder: Boolean,
        detached: Boolean,
        limits: Limits = this.limits,
    ): Decision {
        // Clamping the viewport to at least 1 keeps every screen-scaled threshold positive, even
        // for a zero or negative viewport.
        val screen = max(g.viewport, 1.0)
        if (canAttachOlder && g.above < limits.localAttachTriggerScreens * screen)
            return Decision.AttachOlder
        if (detached && g.below < limits.localAttachTriggerScreens * screen)
            return Decision.AttachNewer

        val margin = limits.unloadMarginScreens * screen
        // Over 2,000 rows, this asks to drop rows down to 1,500 with unbounded height; if neither
        // side clears the margin, it falls through to the height checks.
        if (g.rows > limits.hardRowCap) {
            val rows = g.rows - limits.trimRowsTo
            when {
                g.above >= g.below && g.above > margin -> return Decision.UnloadHead(Double.POSITIVE_INFINITY, rows)
                !g.following && g.below > margin -> return Decision.UnloadTail(Double.POSITIVE_INFINITY, rows)
            }
        }

        val total = g.above + g.below
        if (total <= limits.unloadAboveScreens * screen) return Decision.None
        // Example with viewport 100, above 3000 and below 1500: total 4500 exceeds 4000, excess is
        // 1500, and height is min(1500, 2400) = 1500, giving UnloadHead(1500, Int.MAX_VALUE).
        val excess = total - (limits.keepScreens * screen)
        return if (g.above >= g.below) {
            val height = min(excess, g.above - margin)
            // A trim of one screen or less yields None.
            if (height > screen) Decision.UnloadHead(height, Int.MAX_VALUE) else Decision.None
        } else {
            // While following, the tail is never unloaded by height.
            if (g.following) return Decision.None
            val height = min(excess, g.below - margin)
            if (height > screen) Decision.UnloadTail(height, Int.MAX_VALUE) else Decision.None
        }
    }
}
