package com.belmevo.app.ui.computerfocus

/** A focus-switch confirmation for a hint id and the phase it is in. */
data class ComputerFocusConfirm(val id: String, val phase: Phase = Phase.ASKING) {
    /**
     * A new confirmation starts in ASKING.
     */
    enum class Phase { ASKING, SWITCHING, FAILED }
}
