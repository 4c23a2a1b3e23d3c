package com.belmevo.app.ui.grok

/** Loading state for older thread pages: Idle, Loading or Failed at a cursor. */
sealed class GrokOlderPageState {
    /**
     * No older-page fetch is in flight and no failure is pending.
     */
    data object Idle : GrokOlderPageState()

    data class Loading(val cursor: Int) : GrokOlderPageState()

    /** Fetch failed at this cursor. */
    data class Failed(val cursor: Int) : GrokOlderPageState()
}
