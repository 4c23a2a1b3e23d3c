package com.belmevo.app.ui.chat

/**
 * The keyboard is only raised for user-driven reasons, and never while a
 * drawer or overlay is open.
 */
object ChatKeyboardPolicy {
    fun shouldPresentKeyboard(
        reason: ChatKeyboardFocusReason,
        drawerOpen: Boolean,
        overlayOpen: Boolean
    ): Boolean {
        // An open drawer or overlay blocks every reason, a user tap included.
        if (drawerOpen || overlayOpen) return false
        // Exhaustive, so each new reason must be classified here.
        return when (reason) {
            ChatKeyboardFocusReason.USER_TAP,
            ChatKeyboardFocusReason.VOICE_TO_TEXT,
            ChatKeyboardFocusReason.LEAVE_VOICE_MODE -> true
            ChatKeyboardFocusReason.PAGE_APPEAR,
            ChatKeyboardFocusReason.APP_ACTIVE,
            ChatKeyboardFocusReason.SESSION_RETURN -> false
        }
    }
}
