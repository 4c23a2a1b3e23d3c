/*
 * A pointer position whose optional normalized coordinates must be both set or both null to count
 * as valid.
 */
package com.belmevo.app.ui.remote

import kotlin.math.max

data class RemotePointerPoint(
    val x: Double,
    val y: Double,
    val normalizedX: Double? = null,
    val normalizedY: Double? = null,
) {
    val valid: Boolean
        get() = x.isFinite() &&
            y.isFinite() &&
            (normalizedX == null) == (normalizedY == null) &&
            normalizedX?.isFinite() ?: true &&
            normalizedY?.isFinite() ?: true

    /**
     * Raw coordinates are only raised to zero, while normalized ones are clamped into 0..1.
     */
    fun clamped(): RemotePointerPoint = copy(
        x = max(0.0, x),
        y = max(0.0, y),
        normalizedX = normalizedX?.coerceIn(0.0, 1.0),
        normalizedY = normalizedY?.coerceIn(0.0, 1.0),
    )
}
