/*
 * Waits 25 seconds and throws TerminalFailure if admission has not happened by then. Otherwise it
 * waits 10 more seconds and pings the socket every 10 seconds.
 */
package com.belmevo.app.ui.remote.terminal

import com.belmevo.app.ui.remote.RemoteSignalSocket
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

suspend fun pingRemoteSocket(admitted: Ref.BooleanRef, socket: RemoteSignalSocket) {
    delay(25_000)
    if (!admitted.element) throw TerminalFailure()
    delay(10_000)
    while (true) {
        socket.ping()
        delay(10_000)
    }
}
