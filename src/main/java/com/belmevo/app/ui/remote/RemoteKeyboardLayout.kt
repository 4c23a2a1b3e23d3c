/*
 * Panel height is the smallest of 60% of the container, the space after chrome and 342, never
 * below 0; non-finite input gives 0.
 */
package com.belmevo.app.ui.remote

internal object RemoteKeyboardLayout {
    fun computerPanelHeight(containerHeight: Double, reservedChromeHeight: Double): Double {
        if (!containerHeight.isFinite() || !reservedChromeHeight.isFinite()) return 0.0
        return minOf(
            containerHeight * 0.60,
            containerHeight - reservedChromeHeight.coerceAtLeast(0.0),
            342.0,
        ).coerceAtLeast(0.0)
    }
}
