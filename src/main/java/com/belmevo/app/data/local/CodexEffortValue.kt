package com.belmevo.app.data.local

/** Values for Codex model effort. */
object CodexEffortValue {
    /**
     * Effort level used when none is chosen.
     */
    const val DEFAULT_LEVEL = "high"
}
