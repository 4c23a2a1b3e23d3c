package com.belmevo.app.ui.remote

/** Drops stale or off-display cursors and holds the newest cursor for a pending display. */
internal class RemoteCursorReconciler {
    /** Highest cursor sequence accepted so far. */
    private var lastSequence: Long = 0
    /** Newest cursor for the pending display, kept until that display activates. */
    private var deferred: RemoteCursorState? = null

    fun reset() { lastSequence = 0; deferred = null }

    fun receive(cursor: RemoteCursorState, activeDisplay: String?, pendingDisplay: String?): RemoteCursorState? {
        cursor.validate()
        // This check runs before any display check, so a cursor no newer than the last accepted
        // one is always dropped.
        if (cursor.sequence <= lastSequence) return null
        if (pendingDisplay != null) {
            if (cursor.displayId != pendingDisplay) return null
            // The sequence advances even though the cursor is held back, so an older cursor cannot
            // replace it.
            lastSequence = cursor.sequence; deferred = cursor; return null
        }
        // With no active display, cursors for any display pass through.
        if (activeDisplay != null && cursor.displayId != activeDisplay) return null
        lastSequence = cursor.sequence; deferred = null; return cursor
    }

    fun beginDisplaySwitch() { deferred = null }

    /** Returns only a deferred position for the display being activated. */
    fun activate(displayId: String): RemoteCursorState? =
        deferred?.takeIf { it.displayId == displayId }.also { deferred = null }
}
