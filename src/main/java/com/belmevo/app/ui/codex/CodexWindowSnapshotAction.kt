/*
 * Two outcomes for a window snapshot: apply it now or hold it.
 */
package com.belmevo.app.ui.codex

enum class CodexWindowSnapshotAction {
    Apply,
    Hold,
}
