/*
 * Three fallback states with no data or behaviour attached.
 */
package com.belmevo.app.ui.cc

enum class CCFallbackKind {
    NoSessions,
    NoCurrent,
    CurrentUnavailable
}
