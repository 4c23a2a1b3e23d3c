package com.belmevo.app.ui.codex

// Presentation states for a paper-empty Codex transcript (see CodexHistoryOpenPolicy).
enum class CodexHistoryOpenStatus {
    /**
     * None hides the status, used whenever the transcript has content or a live turn.
     */
    None,
    Loading,
    NotResponding,
    MacOffline,
    PhoneOffline,
    Unreadable,
    Empty,
    Missing,
}
