/*
 * Three fallback cases, named only; the enum carries no data.
 */
package com.belmevo.app.ui.codex

enum class CodexFallbackKind {
    NoSessions,
    NoCurrent,
    CurrentUnavailable,
}
