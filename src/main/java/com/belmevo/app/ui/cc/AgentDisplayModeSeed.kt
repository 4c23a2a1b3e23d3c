package com.belmevo.app.ui.cc

import com.belmevo.app.data.subscription.SubscriptionAccount

/**
 * Re-checks ownership under [AgentDisplayMode.currentSessionLock] before installing the restored
 * session id, so a changed account or persistence generation discards the seed.
 */
internal suspend fun AgentDisplayMode.seedCurrentSession(
    engine: String,
    seedOwner: SubscriptionAccount?,
    seedGeneration: Long,
    read: suspend () -> String?,
) {
    // read runs outside the lock. A null result means nothing is seeded.
    val last = read() ?: return
    synchronized(currentSessionLock) {
        if (seedOwner != accounts.state.value.account ||
            seedGeneration != persistenceGeneration
        ) return

        val ids = flowFor(engine)
        val refs = refFlowFor(engine)
        // The seed fills only when neither flow is set, so a session chosen in the meantime is
        // kept.
        if (ids.value == null && refs.value == null) {
            refs.value = AgentDisplayMode.CurrentSessionRef(last, null)
            ids.value = last
        }
    }
}
