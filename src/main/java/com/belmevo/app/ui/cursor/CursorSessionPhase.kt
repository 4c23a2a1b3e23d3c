package com.belmevo.app.ui.cursor

import java.util.Locale

/**
 * fromWire folds several wire statuses into each phase, lowercasing with Locale.ROOT so the device
 * locale cannot change which status matches.
 */
enum class CursorSessionPhase {
    NEEDS_INPUT,
    WORKING,
    READY_FOR_REVIEW,
    IDLE,
    FAILED,
    ;

    companion object {
        /**
         * Maps a wire status string to a phase; null or unknown values map to [IDLE].
         */
        fun fromWire(value: String?): CursorSessionPhase =
            when (value?.lowercase(Locale.ROOT)) {
                "needs_input", "waiting_for_user", "awaiting_input", "pending" -> NEEDS_INPUT
                "working", "active", "running" -> WORKING
                "ready_for_review", "completed", "review" -> READY_FOR_REVIEW
                "failed", "error" -> FAILED
                else -> IDLE
            }
    }
}
