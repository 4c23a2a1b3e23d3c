/*
 * Declares the four sync states the Codex UI can report.
 */
package com.belmevo.app.ui.codex

enum class CodexSyncState {
    Live,
    Syncing,
    Interrupted,
    Offline,
}
