/*
 * Detects double taps: a tap within the timeout of the previous one, and near it when required,
 * reports a click count of two.
 */
package com.belmevo.app.ui.remote

import kotlin.math.hypot

class RemoteDoubleTapPolicy(
    private val timeoutMillis: Long,
    private val maximumDistance: Float,
) {
    private var lastAt: Long? = null
    private var lastX = 0f
    private var lastY = 0f

    fun clickCount(atMillis: Long, x: Float, y: Float, requireNearby: Boolean): Int? {
        val previousAt = lastAt
        val repeated = previousAt != null && atMillis - previousAt in 0L..timeoutMillis &&
            (!requireNearby || hypot((x - lastX).toDouble(), (y - lastY).toDouble()).toFloat() <= maximumDistance)
        // Clearing the time after a double tap makes a third quick tap start a new pair.
        lastAt = if (repeated) null else atMillis
        lastX = x
        lastY = y
        return if (repeated) 2 else null
    }

    fun reset() {
        lastAt = null
    }
}
