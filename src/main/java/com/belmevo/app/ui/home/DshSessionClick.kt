/*
 * Handles a tap on a Dsh session row by opening it in the store with its cwd, then navigating to
 * chat.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.dsh.DshViewModel
import org.json.JSONObject

internal class DshSessionClick(
    private val model: DshViewModel,
    private val session: JSONObject,
    private val onNavigateToChat: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // No mode is selected before open here.
        model.store.open(session, session.optString("cwd"))
        onNavigateToChat()
    }
}
