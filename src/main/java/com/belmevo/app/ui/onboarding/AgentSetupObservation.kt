package com.belmevo.app.ui.onboarding

import com.belmevo.app.ui.components.AgentPresenceReducer

/** Composes presence (who is online) with bindings (who is bound) into the semantic statuses. */
class AgentSetupObservation(
    private val presence: AgentPresenceReducer,
    private val bindings: Map<String, Boolean?>,
) {
    fun statuses(now: Long): Map<String, String> {
        val online = presence.online(now)
        // Only ids in bindings get a status; an id absent from the online map resolves to unknown.
        return bindings.mapValues { (id, bound) ->
            AgentSetupStatus.resolve(online[id], bound)
        }
    }
}
