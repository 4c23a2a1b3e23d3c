/*
 * Adapts a nv-websocket-client socket to RemoteSignalSocket. The listener callbacks feed three
 * shared pieces of state: the open gate, an unbounded inbox of text frames and at most one pending
 * pong. fail is the single place where the first failure is recorded and where every waiter is
 * woken with it. Construction starts the connection at once; send and ping suspend on the open
 * gate, and receive drains the inbox until the inbox is closed with the failure.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.data.remote.ServerOverride
import com.neovisionaries.ws.client.WebSocket
import com.neovisionaries.ws.client.WebSocketAdapter
import com.neovisionaries.ws.client.WebSocketException
import com.neovisionaries.ws.client.WebSocketFactory
import com.neovisionaries.ws.client.WebSocketFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import okhttp3.Request

/**
 * The signalling websocket for [request] (URL and headers), one text frame per message. It starts
 * connecting at once; send and ping wait until it is open, and every call fails with the cause
 * once the socket has closed.
 */
class RemoteNativeSignalSocket(request: Request) : RemoteSignalSocket {
    private val lock = Any()
    /**
     * Completes normally on connect or with the first failure, so a send or ping waiting here
     * cannot hang after a connect error.
     */
    private val opened = CompletableDeferred<Unit>()
    /**
     * Unlimited capacity lets trySend on the listener thread neither block nor drop frames.
     */
    private val incoming = Channel<String>(Channel.UNLIMITED)
    /**
     * Concurrent pings share this one deferred. A pong frame completes it and clears it, so the
     * next ping waits for a fresh pong.
     */
    private var pong: CompletableDeferred<Unit>? = null
    private var failure: Exception? = null

    @Volatile
    override var remoteCloseCode: Int? = null
        private set

    private val socket: WebSocket =
        WebSocketFactory().setConnectionTimeout(15_000).createSocket(ServerOverride.url(request.url.toString())).apply {
            request.headers.forEach { (name, value) -> addHeader(name, value) }
            // Only when an override base is set is the request's own host sent as
            // X-Forwarded-Host.
            ServerOverride.base?.let { addHeader("X-Forwarded-Host", request.url.host) }
            addListener(object : WebSocketAdapter() {
                override fun onConnected(websocket: WebSocket, headers: Map<String, List<String>>) {
                    opened.complete(Unit)
                }

                override fun onConnectError(websocket: WebSocket, exception: WebSocketException) = fail(exception)

                override fun onTextMessage(websocket: WebSocket, text: String) {
                    incoming.trySend(text)
                }

                override fun onPongFrame(websocket: WebSocket, frame: WebSocketFrame) {
                    synchronized(lock) { pong.also { pong = null } }?.complete(Unit)
                }

                override fun onDisconnected(
                    websocket: WebSocket,
                    serverCloseFrame: WebSocketFrame?,
                    clientCloseFrame: WebSocketFrame?,
                    closedByServer: Boolean,
                ) {
                    // A close code is recorded only when the server closed the socket; a
                    // client-side close leaves it null.
                    if (closedByServer) remoteCloseCode = serverCloseFrame?.closeCode
                    fail(RemoteWireException("remote_signal_closed"))
                }
            })
            connectAsynchronously()
        }

    /**
     * The first error wins and later calls return at once. The deferreds are completed outside the
     * lock so their waiters never resume while the lock is held.
     */
    private fun fail(error: Exception) {
        val waiting = synchronized(lock) {
            if (failure != null) return
            failure = error
            pong.also { pong = null }
        }
        opened.completeExceptionally(error)
        waiting?.completeExceptionally(error)
        incoming.close(error)
    }

    override suspend fun send(message: String) {
        opened.await()
        // The open gate may have completed normally before a later failure, so the recorded
        // failure is checked again before writing.
        synchronized(lock) { failure }?.let { throw it }
        socket.sendText(message)
    }

    override suspend fun receive(): String = incoming.receive()

    override suspend fun ping() {
        opened.await()
        val waiting = synchronized(lock) {
            failure?.let { throw it }
            pong ?: CompletableDeferred<Unit>().also { pong = it }
        }
        socket.sendPing()
        waiting.await()
    }

    override fun close() {
        // close fails everything with a cancellation before disconnecting, so the failure that
        // onDisconnected reports afterwards is ignored.
        fail(CancellationException("remote_signal_closed"))
        socket.disconnect()
    }
}
