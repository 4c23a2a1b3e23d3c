/*
 * Holds the current phase and the CLI block, replacing both from each payload. It also counts
 * consecutive failures, which any payload or server evidence resets.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

class CursorConnectionReducer(initial: CursorConnectionPhase = CursorConnectionPhase.CHECKING) {
    var phase: CursorConnectionPhase = initial
        private set
    var cliBlock: CursorCliBlock? = null
        private set
    private var consecutiveFailures = 0

    fun record(payload: JSONObject) {
        consecutiveFailures = 0
        phase = CursorConnectionPolicy.resolve(payload)
        cliBlock = CursorCliAvailabilityPolicy.resolve(payload)
    }

    /** Resets the failure count and leaves the server-unreachable state. */
    fun recordServerEvidence() {
        consecutiveFailures = 0
        // Only SERVER_UNREACHABLE is cleared, back to CHECKING; any other phase stays until the
        // next record.
        if (phase == CursorConnectionPhase.SERVER_UNREACHABLE) phase = CursorConnectionPhase.CHECKING
    }

    /** Two consecutive failures mark the server as unreachable. */
    fun recordFailure() {
        consecutiveFailures += 1
        // A single failure leaves the phase unchanged.
        if (consecutiveFailures >= 2) phase = CursorConnectionPhase.SERVER_UNREACHABLE
    }
}
