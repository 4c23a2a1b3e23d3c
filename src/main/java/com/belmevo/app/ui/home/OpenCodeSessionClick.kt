/*
 * Handles a tap on an OpenCode session row by preparing the model's store, then navigating to
 * chat.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.kimi.OpenCodeViewModel
import org.json.JSONObject

internal class OpenCodeSessionClick(
    private val model: OpenCodeViewModel,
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
