/*
 * Lists the three renewal sources: None, Background and Manual.
 */
package com.belmevo.app.ui.codex

enum class CodexRenewalSource {
    None,
    Background,
    Manual,
}
