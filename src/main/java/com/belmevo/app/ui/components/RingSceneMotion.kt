/*
 * Builds a 4x4 column-major model matrix for a ring on each frame. The matrix combines a fixed
 * tilt, an idle spin, the user's drag orientation, uniform scale, centering and a small vertical
 * bob. Timing state moves forward on every transform, beginDrag and endDrag call, so idle time
 * counts only while not dragging and only after the resume time.
 */
package com.belmevo.app.ui.components

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Tracks ring motion: idle spin time and user drag orientation persist across frames. */
internal class RingSceneMotion {
    private var originNanos: Long? = null
    private var previousNanos: Long? = null
    private var spinSeconds = 0.0
    private var resumeNanos = 0L
    private var dragging = false
    private var user = identity()

    fun beginDrag(nowNanos: Long) { advance(nowNanos); dragging = true }

    // Idle spin resumes 1.5 s after the drag ends.
    fun endDrag(nowNanos: Long) { advance(nowNanos); dragging = false; resumeNanos = nowNanos + 1_500_000_000L }

    fun drag(horizontalDp: Float, verticalDp: Float) {
        // Each drag turns 0.012 rad per dp and is multiplied in on the left, so new motion applies
        // on top of the orientation built up so far rather than in the ring's own frame.
        user = multiply(multiply(rotateY(horizontalDp * 0.012), rotateX(verticalDp * 0.012)), user)
    }

    private fun advance(nowNanos: Long) {
        if (originNanos == null) originNanos = nowNanos
        previousNanos?.let { previous ->
            if (!dragging) spinSeconds += (nowNanos - max(previous, resumeNanos)).coerceAtLeast(0L) / 1_000_000_000.0
        }
        previousNanos = nowNanos
    }

    fun transform(nowNanos: Long, center: FloatArray, scale: Float): FloatArray {
        advance(nowNanos)
        // Makes one full turn every 16 s of accumulated spin.
        val spin = (spinSeconds % 16.0) / 16.0 * PI * 2.0
        var matrix = multiply(multiply(user, rotateY(spin)), rotateX(PI * 0.35))
        for (i in 0 until 3) for (j in 0 until 3) matrix[i * 4 + j] *= scale
        // Translate so that the rotated and scaled center lands on the origin.
        for (i in 0 until 3) matrix[12 + i] = -(0 until 3).sumOf { row -> (matrix[row * 4 + i] * center[row]).toDouble() }.toFloat()
        val base = originNanos ?: nowNanos
        val age = (nowNanos - base) / 1_000_000_000.0
        // Gentle vertical bob.
        matrix[13] += (sin((age * 0.8) % (PI * 2.0)) * 0.04).toFloat()
        return matrix
    }

    private fun identity() = floatArrayOf(1f,0f,0f,0f, 0f,1f,0f,0f, 0f,0f,1f,0f, 0f,0f,0f,1f)
    private fun rotateX(a: Double): FloatArray { val m = identity(); val c = cos(a).toFloat(); val s = sin(a).toFloat(); m[5]=c; m[6]=s; m[9]=-s; m[10]=c; return m }
    private fun rotateY(a: Double): FloatArray { val m = identity(); val c = cos(a).toFloat(); val s = sin(a).toFloat(); m[0]=c; m[2]=-s; m[8]=s; m[10]=c; return m }

    private fun multiply(a: FloatArray, b: FloatArray): FloatArray {
        val result = FloatArray(16)
        // Column-major product a·b: i%4 is the row and i/4 is the column.
        for (i in 0 until 16) result[i] = (0 until 4).sumOf { k -> (a[k * 4 + i % 4] * b[i / 4 * 4 + k]).toDouble() }.toFloat()
        return result
    }
}
