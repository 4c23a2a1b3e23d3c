/*
 * Click handler tied to one unsent session that passes it to onPickUnsent.
 */
package com.belmevo.app.ui.codex

class CodexUnsentPickAction(
    private val onPickUnsent: (CodexUnsentNewSession) -> Unit,
    private val unsent: CodexUnsentNewSession,
) : () -> Unit {
    override fun invoke() = onPickUnsent(unsent)
}
