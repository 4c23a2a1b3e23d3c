/*
 * Exposes mediaRecoveryExhausted as a bound Int-to-Boolean function reference.
 */
package com.belmevo.app.ui.codex

private fun CodexSessionViewModel.markExhaustedMedia(): (Int) -> Boolean =
    ::mediaRecoveryExhausted
