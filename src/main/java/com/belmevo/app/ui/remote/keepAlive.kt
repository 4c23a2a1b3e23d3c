/*
 * Sends a ping on the given socket every 15 seconds, starting after one interval.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.delay

internal suspend fun RemoteSessionSignaling.keepAlive(socket: RemoteSignalSocket) {
        delay(15_000)
        while (true) { socketOperation { pingSocket(socket) }; delay(15_000) }
    }
