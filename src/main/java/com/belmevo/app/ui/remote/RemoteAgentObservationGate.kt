/*
 * Gates observations: allows returns true only after ready, with a positive frameVersion, has held
 * for 3,000 units of now, and the frame has changed within the last 2,000.
 */
package com.belmevo.app.ui.remote

class RemoteAgentObservationGate {
    private var frame: Long? = null
    private var readySince: Long? = null
    private var lastFrameAt: Long? = null

    fun reset() {
        readySince = null
        frame = null
        lastFrameAt = null
    }

    fun allows(ready: Boolean, frameVersion: Long, now: Long): Boolean {
        if (!ready || frameVersion <= 0) {
            reset()
            return false
        }
        if (frame != frameVersion) {
            frame = frameVersion
            lastFrameAt = now
        }
        // A frame that has not changed for too long counts as stale.
        if (now - (lastFrameAt ?: now) >= 2_000) {
            // A stale frame restarts the 3,000 wait.
            readySince = null
            return false
        }
        val since = readySince
        if (since == null) {
            readySince = now
            return false
        }
        // E.g. readySince 1,000 gives true from now 4,000.
        return now - since >= 3_000
    }
}
