package com.belmevo.app.ui.chat

/** Which pane the QuanemexAI parent is intentionally viewing. */
enum class QuanemexHarness {
    /**
     * lastHarness falls back to Cloud for a missing or unrecognized stored value.
     */
    Cloud,
    Computer,
}
