/*
 * Sends an input event while holding the session's sending lock and returns the peer's acceptance.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.sync.withLock

suspend fun RemoteMediaSession.flushInputAccepted(event: RemoteInputEvent): Boolean {
        return sending.withLock { peer.send(event) }
    }
