/*
 * Sends already-encoded signal text on the socket unchanged, with no encoding step.
 */
package com.belmevo.app.ui.remote

    internal suspend fun sendWire(socket: RemoteSignalSocket, wire: String) {
        socket.send(wire)
    }
