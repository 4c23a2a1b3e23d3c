/*
 * Seven plain enum constants naming failure kinds, with no data or behavior.
 */
package com.belmevo.app.ui.codex

enum class CodexHistoryFailure {
    Timeout,
    BridgeOffline,
    PhoneOffline,
    ConnectionLost,
    Unreadable,
    E2E,
    Cancelled,
}
