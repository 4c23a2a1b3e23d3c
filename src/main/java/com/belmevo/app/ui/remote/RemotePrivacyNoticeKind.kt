/*
 * Enumerates privacy notice kinds; each shows for 4000 ms without undo unless it overrides these
 * defaults, as TurnedOff does.
 */
package com.belmevo.app.ui.remote

enum class RemotePrivacyNoticeKind(
    val offersUndo: Boolean = false,
    val durationMillis: Long = 4_000L,
) {
    TurnedOff(offersUndo = true, durationMillis = 3_000L),
    ReleasedLocally,
    CaptureExclusionUnavailable,
    DisplayUncovered,
    MuteUnavailable,
    UpdateRequired,
    SupportUnknown,
    ControlNotReady,
    NoResponse,
}
