package com.belmevo.app.ui.chat

// Accumulates finger movement toward newer content and fires once it passes
// the touch slop.
class HistoryReverseGesture(private val touchSlop: Float) {
    private var towardNewer = 0f

    fun reset() {
        towardNewer = 0f
    }

    fun onFingerMove(dy: Float): Boolean {
        if (dy >= 0f) {
            // Zero movement keeps the accumulated distance; movement away resets it.
            if (dy > 0f) towardNewer = 0f
            return false
        }
        towardNewer -= dy
        // The distance must strictly exceed the slop.
        if (towardNewer <= touchSlop) return false
        // Reset so the next trigger needs a fresh movement past the slop.
        towardNewer = 0f
        return true
    }
}
