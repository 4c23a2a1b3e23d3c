/*
 * Filters remote cursor reports so that echoes arriving while the local user drives the cursor do
 * not override it. begin drops every report. end either returns to pass-through when the cursor is
 * null, or starts settling until a report lands near the predicted position. reset restores
 * pass-through.
 */
package com.belmevo.app.ui.remote

import kotlin.math.max

class RemoteCursorEchoGate {
    private var phase = "idle"
    private var predicted: RemoteCursorState? = null

    fun begin() {
        phase = "driving"
        predicted = null
    }

    fun end(cursor: RemoteCursorState?) {
        phase = if (cursor == null) "idle" else "settling"
        predicted = cursor
    }

    fun reset() {
        phase = "idle"
        predicted = null
    }

    fun receive(cursor: RemoteCursorState): RemoteCursorState? {
        if (phase == "idle") return cursor
        if (phase == "driving") return null
        val anchor = predicted
        if (anchor != null) {
            // Distance in logical units between the reported and the predicted cursor.
            val distance = kotlin.math.hypot(
                (cursor.normalizedX - anchor.normalizedX) *
                    max(anchor.logicalWidth, 1.0),
                (cursor.normalizedY - anchor.normalizedY) *
                    max(anchor.logicalHeight, 1.0)
            )
            // An offset of 0.01 on a width of 1920 gives 19.2, so that report ends settling and is
            // passed on; reports farther away are dropped.
            if (distance <= 24) {
                reset()
                return cursor
            }
        }
        return null
    }
}
