package com.belmevo.app.ui.chat

/**
 * Requires two observed Y positions in the same stable container; the first observation
 * has nothing to preserve, and a width change rebases.
 */
internal class PaperViewportGeometry {
    private var origin: Float? = null
    private var width = 0

    fun correction(next: Float, nextWidth: Int, preserving: Boolean): Float {
        val beforeTop = origin
        val sameContainer = width > 0 && width == nextWidth
        // Updated on every call, preserving or not, so each delta is relative to the last
        // position.
        origin = next
        width = nextWidth
        // Y 200 then 260 at the same width gives 60.
        return if (preserving && beforeTop != null && sameContainer) next - beforeTop else 0f
    }
}
