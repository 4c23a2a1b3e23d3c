/*
 * Encodes a Join signal with RemoteSignalCodec and sends the resulting text on the socket.
 */
package com.belmevo.app.ui.remote

internal suspend fun sendJoin(active: RemoteSignalSocket, join: RemoteSignal.Join) {
        active.send(RemoteSignalCodec.encode(join))
    }
