/*
 * Derives cursor states locally from pointer input without waiting for a remote update. takeover
 * yields a visible cursor centred on the display when the current one is missing or hidden. It
 * reuses the current display id and logical size where they are usable and otherwise falls back to
 * the arguments. relative applies a delta in logical units to a visible state, calling takeover
 * first when needed, and clamps the result to the display.
 */
package com.belmevo.app.ui.remote

object RemoteCursorPrediction {
    fun takeover(
        current: RemoteCursorState?,
        displayId: String,
        width: Double,
        height: Double
    ): RemoteCursorState? {
        // An already visible cursor yields null, so takeover only ever produces a state when
        // nothing is shown.
        if (current?.isVisible == true) return null
        val targetDisplayId = current?.displayId?.takeIf(String::isNotEmpty) ?: displayId
        val logicalWidth =
            current?.logicalWidth?.takeIf { it.isFinite() && it > 0.0 } ?: width
        val logicalHeight =
            current?.logicalHeight?.takeIf { it.isFinite() && it > 0.0 } ?: height
        // Null when neither source supplies a display id and a finite positive size, e.g. an empty
        // displayId argument with no current cursor.
        if (targetDisplayId.isEmpty() ||
            !logicalWidth.isFinite() ||
            !logicalHeight.isFinite() ||
            logicalWidth <= 0.0 ||
            logicalHeight <= 0.0
        ) return null
        return RemoteCursorState(
            sequence = current?.sequence ?: 1L,
            displayId = targetDisplayId,
            normalizedX = 0.5,
            normalizedY = 0.5,
            logicalWidth = logicalWidth,
            logicalHeight = logicalHeight,
            isVisible = true
        )
    }

    fun relative(
        current: RemoteCursorState?,
        dx: Double,
        dy: Double,
        displayId: String,
        width: Double,
        height: Double
    ): RemoteCursorState? {
        // Non-finite deltas and non-positive or non-finite sizes produce no move.
        if (!dx.isFinite() ||
            !dy.isFinite() ||
            width <= 0.0 ||
            height <= 0.0 ||
            !width.isFinite() ||
            !height.isFinite()
        ) return null
        // The move starts from the visible cursor or else from a centred takeover state, with no
        // result if takeover fails. The delta is divided by display size: at x 0.5 on a 1000-wide
        // display, dx 100 gives 0.6, and both axes clamp to [0,1] so the pointer stops at the
        // edges. The positional copy forces isVisible true.
        val base = current?.takeIf(RemoteCursorState::isVisible) ?: takeover(
            current,
            displayId,
            width,
            height
        ) ?: return null
        // The last state field is cleared on every relative move.
        return base.copy(
            base.sequence,
            base.displayId,
            (base.normalizedX + dx / width).coerceIn(0.0, 1.0),
            (base.normalizedY + dy / height).coerceIn(0.0, 1.0),
            base.logicalWidth,
            base.logicalHeight,
            true,
            base.kind,
            null
        )
    }
}
