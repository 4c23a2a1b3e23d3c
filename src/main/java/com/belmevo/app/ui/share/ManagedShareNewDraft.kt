package com.belmevo.app.ui.share

import com.belmevo.app.util.L10n

/**
 * Bridge for the one-step New request: the pending "new" reservation is
 * moved to the real key once created, or dropped when abandoned.
 */
class ManagedShareNewDraft internal constructor(
    private val store: ShareHandoffStore,
    private val engine: String,
    val waiting: Boolean
) {
    /** Promote the original New reservation once creation returns a host key. */
    fun created(sessionKey: String) {
        // A key still equal to "new" means no host key exists yet, so the reservation stays where
        // it is.
        if (sessionKey != "new") store.rekey(engine, "new", sessionKey)
    }

    /** Drop the New reservation and tell the user if one was pending. */
    fun abandoned() {
        // The notice shows only when a reservation was actually dropped.
        if (store.abandon(engine, "new")) {
            store.notice(L10n.ShareToAgent.cannotSendNow)
        }
    }
}
