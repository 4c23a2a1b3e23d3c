package com.belmevo.app.ui.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Post-reservation half of connecting: wait for the displaced owner's work to
 * stop, check the ticket, then warm the media path in the background.
 */
internal suspend fun RemoteSessionController.connectAfter(scope: CoroutineScope, released: Job?, ticket: Long) {
    // Joining first makes the ticket check see state after the displaced work has stopped.
    released?.join()
    check(ticket)
    // Runs in the background, so this returns without waiting for the warm.
    scope.launch { warmQuietly() }
}
