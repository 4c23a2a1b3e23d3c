/*
 * Handles a tap on an Antigravity session row by preparing the model's store, then navigating to
 * chat.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.kimi.AntigravityViewModel
import org.json.JSONObject

internal class AntigravitySessionClick(
    private val model: AntigravityViewModel,
    private val session: JSONObject,
    private val onNavigateToChat: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Runs before open, so the ACP selection is already in place when the session is opened.
        model.store.selectACP()
        model.store.open(session, session.optString("cwd"))
        onNavigateToChat()
    }
}
