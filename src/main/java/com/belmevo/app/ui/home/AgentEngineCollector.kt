/*
 * Turns each emitted display mode into an engine and updates HomeViewModel's session lists to
 * match.
 */
package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector

// On engine switch, show cached cards at once, then fetch fresh sessions.
internal class AgentEngineCollector<T>(private val model: HomeViewModel) : FlowCollector<String> {
    override suspend fun emit(mode: String) {
        val engine = model.agentEngine(mode)
        // Runs before the null check, so the home list syncs even when no engine matches the mode.
        model.updateHomeListSync(engine)
        // With no engine, all three session lists are cleared.
        if (engine == null) {
            model._agentSessions.value = emptyList()
            model._grokSessions.value = emptyList()
            model._cursorSessions.value = emptyList()
        } else {
            model._agentSessions.value = model.loadCachedCards(engine)
            model.fetchAndStoreSessions(engine)
        }
    }

}
