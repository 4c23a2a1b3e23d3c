/*
 * Pixel dimensions that count as valid only when both are finite and strictly positive.
 */
package com.belmevo.app.ui.remote

data class RemotePixelSize(
    val width: Double,
    val height: Double,
) {
    val valid: Boolean
        get() =
            width.isFinite() &&
                height.isFinite() &&
                width > 0 &&
                height > 0
}
