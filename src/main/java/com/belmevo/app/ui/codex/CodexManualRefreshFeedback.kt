/*
 * Outcomes a manual refresh can report: success, neutral or failure.
 */
package com.belmevo.app.ui.codex

enum class CodexManualRefreshFeedback {
    Success,
    Neutral,
    Failure
}
