package com.belmevo.app.ui.computerfocus

import com.belmevo.app.service.PushSessionPolicy

/**
 * One offer to switch sessions. The queue removes duplicates and advances by id.
 */
data class ComputerFocusHint(
    val id: String,
    val target: PushSessionPolicy.Target,
    val engineTitle: String,
    val sessionTitle: String,
    val computerName: String?,
    val idleSeconds: Double? = null,
    /** Codex only: what the turn is waiting on the user for. */
    val attention: ComputerFocusAttention? = null,
) {
    /** True when the session was active less than a minute ago. */
    val live: Boolean get() = ComputerFocusHintPolicy.isLive(idleSeconds)
}
