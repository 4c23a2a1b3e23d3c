/*
 * Handles a tap on a Kimi session row by passing both the source and the session to the store in
 * one call, then navigating to chat.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.ui.kimi.KimiViewModel
import org.json.JSONObject

internal class KimiSessionClick(
    private val model: KimiViewModel,
    private val source: JSONObject,
    private val session: JSONObject,
    private val onNavigateToChat: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        model.store.selectKAPSource(source, session)
        onNavigateToChat()
    }
}
