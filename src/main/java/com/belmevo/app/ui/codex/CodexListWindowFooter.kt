/*
 * Window footer: none, capped at a newest count, or load-earlier with step state.
 */
package com.belmevo.app.ui.codex

sealed interface CodexListWindowFooter {
    data object None : CodexListWindowFooter
    data class Capped(val newest: Int) : CodexListWindowFooter
    data class LoadEarlier(val state: CodexWindowStepState) : CodexListWindowFooter
}
