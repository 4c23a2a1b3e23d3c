package com.belmevo.app.ui.cursor

import com.belmevo.app.data.model.CCMedia

/**
 * Stable viewport policy for Cursor-generated images.
 *
 * An inline preview always fits inside a fixed maximum frame; known
 * dimensions only choose the aspect ratio within that box.
 */
object CursorImageFramePolicy {
    const val MAX_HEIGHT_DP = 108
    const val MAX_WIDTH_DP = 160

    private const val MAX_RATIO = 2.0
    private const val MIN_RATIO = 0.5

    enum class State { LOADING, FAILED, READY }

    fun frame(width: Int?, height: Int?): Pair<Int, Int> {
        if (width == null || height == null || width <= 0 || height <= 0) {
            return MAX_WIDTH_DP to MAX_HEIGHT_DP
        }

        // Clamping to 0.5..2.0 keeps extreme images from making a sliver frame. For example,
        // 1000x100 is treated as 2.0, giving 160x80.
        val ratio = (width.toDouble() / height.toDouble()).coerceIn(MIN_RATIO, MAX_RATIO)
        // Wide artwork hits the width bound and shrinks vertically; square and
        // portrait artwork hits the height bound and shrinks horizontally.
        return if (ratio >= MAX_WIDTH_DP.toDouble() / MAX_HEIGHT_DP) {
            // For example, 1600x900 gives a ratio of about 1.78, which is at least 160/108 (about
            // 1.48), so the frame is 160x90.
            MAX_WIDTH_DP to Math.round(MAX_WIDTH_DP / ratio).toInt()
        } else {
            Math.round(MAX_HEIGHT_DP * ratio).toInt() to MAX_HEIGHT_DP
        }
    }

    fun state(media: CCMedia, loadFailed: Boolean): State = when {
        loadFailed || media.state == "failed" -> State.FAILED
        // A media item with no URL yet that has not failed is still loading.
        media.thumbUrl == null && media.url == null -> State.LOADING
        else -> State.READY
    }
}
