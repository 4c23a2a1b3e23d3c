/*
 * Chat input focus reasons; ChatKeyboardPolicy raises the keyboard only for the first three.
 */
package com.belmevo.app.ui.chat

enum class ChatKeyboardFocusReason {
    USER_TAP,
    VOICE_TO_TEXT,
    LEAVE_VOICE_MODE,
    PAGE_APPEAR,
    APP_ACTIVE,
    SESSION_RETURN,
}
