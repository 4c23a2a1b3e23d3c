/*
 * Binds a CCSession to onSwitch; invoking the object calls onSwitch with that session.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCSession

internal class CodexHomeInboxSwitchSession(
    private val onSwitch: (CCSession) -> Unit,
    private val session: CCSession,
) : () -> Unit {
    override fun invoke() {
        onSwitch(session)
    }
}
