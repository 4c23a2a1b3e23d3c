package com.belmevo.app.ui.settings

/**
 * Decides what to do with a value placed on the clipboard, carrying no Android dependency.
 */
object SensitiveClipboardPolicy {

    /** The value we placed on the clipboard, and when it should be gone by. */
    data class Pending(val text: String, val deadlineMs: Long) {
        // Keeps the secret itself out of the string form.
        override fun toString(): String = "Pending(deadlineMs=$deadlineMs)"
    }

    sealed class Action {
        data object Wait : Action()
        data object Forget : Action()
        data object Clear : Action()
    }

    /**
     * @param now         elapsed-realtime
     * @param readable    whether the clipboard could be inspected at all
     * @param current     what is on it now
     */
    fun decide(
        pending: Pending,
        now: Long,
        readable: Boolean,
        current: String?,
    ): Action = when {
        // Before the deadline the clipboard is never inspected.
        now < pending.deadlineMs -> Action.Wait
        // A failed read keeps pending rather than forgetting it, so the next sweep tries again.
        !readable -> Action.Wait
        // We only ever clear what we put there.
        current != pending.text -> Action.Forget
        else -> Action.Clear
    }

    /**
     * 10 min = 600,000 ms; the setup key gets 2 min = 120,000 ms.
     */
    const val RECOVERY_CODES_MS = 10 * 60_000L
    const val SETUP_KEY_MS = 2 * 60_000L
}
