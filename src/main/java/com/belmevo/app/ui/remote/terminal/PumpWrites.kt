/*
 * Runs queued write actions in order, checking before each one that the controller still accepts
 * this id.
 */
package com.belmevo.app.ui.remote.terminal

import kotlinx.coroutines.channels.Channel

suspend fun pumpWrites(
    writes: Channel<suspend () -> Unit>,
    controller: TerminalController,
    id: Long,
) {
    for (write in writes) {
        demand(controller.valid(id))
        write()
    }
}
