package com.belmevo.app.ui.dsh

/** Observes again for the given watch ticket after a reconnect. */
internal suspend fun DshStore.reconnectObserve(watchTicket: DshCommandIdentity) {
    // The same ticket is passed straight through; no new command identity is created here.
    observe(watchTicket)
}
