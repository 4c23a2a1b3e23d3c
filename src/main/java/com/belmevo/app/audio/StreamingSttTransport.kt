/*
 * Streams audio to a speech-to-text service over a WebSocket and turns its JSON replies into
 * StreamingSttEvent callbacks. connect creates a Session, whose listener and public methods share
 * one lock. Audio sent before the socket opens is queued, up to a limit, and flushed right after
 * the start message in onOpen; a stop requested early is sent after that flush. A shared terminal
 * flag lets a Done or the first error end the stream, so later error reports are dropped. cancel
 * clears the queue and silences failure reports.
 */
package com.belmevo.app.audio

import android.util.Log
import com.belmevo.app.data.remote.quanemexOrigin
import com.belmevo.app.ui.remote.RemoteDictationStreamQuota
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.inject.Inject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

class StreamingSttTransport @Inject constructor() {
    /**
     * A read timeout of zero disables it, so the long-lived stream is not dropped while the server
     * is quiet between messages.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .quanemexOrigin()
        .build()

    fun connect(token: String, prompt: String?, purpose: String? = null, secondPass: Boolean = false, onEvent: (StreamingSttEvent) -> Unit): Session {
        val session = Session(prompt, purpose, secondPass, onEvent)
        val request = Request.Builder()
            .url(URL)
            .addHeader("Authorization", "Bearer $token")
            .build()
        // newWebSocket connects asynchronously, so onOpen may run before attach; onOpen uses its
        // own webSocket argument and does not rely on the stored socket.
        session.attach(client.newWebSocket(request, session.listener))
        return session
    }

    class Session(
        private val prompt: String?,
        private val purpose: String?,
        private val secondPass: Boolean,
        private val onEvent: (StreamingSttEvent) -> Unit
    ) {
        private val lock = Any()
        private var socket: WebSocket? = null
        private var opened = false
        private var cancelled = false
        private var stopRequested = false
        private val queuedAudio = ArrayDeque<ByteString>()
        /**
         * Atomic because onFailure and onClosed read and set it outside the lock.
         */
        private val terminal = AtomicBoolean(false)

        internal val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                synchronized(lock) {
                    if (cancelled) { webSocket.cancel(); return }
                    opened = true
                    // The prompt is sent only when it is not blank and is cut to 200 characters;
                    // purpose and secondPass are added only when set, so secondPass=false leaves
                    // the key out.
                    val start = JSONObject().put("type", "start")
                        .apply { prompt?.takeIf { it.isNotBlank() }?.let { put("prompt", it.take(200)) } }
                        .apply { purpose?.let { put("purpose", it) } }
                        .apply { if (secondPass) put("secondPass", true) }
                    webSocket.send(start.toString())
                    // Flushing inside the lock stops sendAudio from sending a newer frame ahead of
                    // the queued ones.
                    while (queuedAudio.isNotEmpty()) webSocket.send(queuedAudio.removeFirst())
                    if (stopRequested) webSocket.send("""{"type":"stop"}""")
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Unknown types, a sentence without text or a numeric index, and a quota without a
                // prompt all map to null and are dropped by the elvis return; unparseable JSON
                // becomes an invalid_message error.
                val event = try {
                    val json = JSONObject(text)
                    when (json.optString("type")) {
                        "ready" -> StreamingSttEvent.Ready(RemoteDictationStreamQuota.takeCap(json))
                        "partial" -> StreamingSttEvent.Partial(json.optString("text"))
                        "sentence" -> if (json.has("text") && json.opt("index") is Number) StreamingSttEvent.Sentence(json.getInt("index"), json.getString("text")) else null
                        "final" -> StreamingSttEvent.Final(json.optString("text"))
                        "done" -> StreamingSttEvent.Done
                        "error" -> StreamingSttEvent.Error(
                            json.optString("code", "provider_error"),
                            json.optString("message", "Streaming recognition failed"),
                            RemoteDictationStreamQuota.prompt(json)
                        )
                        "quota" -> RemoteDictationStreamQuota.prompt(json)?.let { StreamingSttEvent.Quota(it) }
                        else -> null
                    }
                } catch (e: Exception) {
                    StreamingSttEvent.Error("invalid_message", e.message ?: "Invalid response")
                } ?: return
                // After a terminal event only Error is suppressed, and other events still pass.
                // For example, Done followed by error yields only Done, and the first Error or
                // Done sets terminal.
                if (!terminal.get() || event !is StreamingSttEvent.Error) {
                    if (event is StreamingSttEvent.Done || event is StreamingSttEvent.Error) {
                        terminal.set(true)
                    }
                    onEvent(event)
                }
            }

            override fun onFailure(webSocket: WebSocket, throwable: Throwable, response: Response?) {
                // compareAndSet lets only one of onFailure and onClosed report, and a failure
                // caused by cancel is not reported.
                if (!cancelled && terminal.compareAndSet(false, true)) {
                    Log.w(TAG, "stream failed", throwable)
                    onEvent(StreamingSttEvent.Error("transport_error", throwable.message ?: "Connection failed"))
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answer the peer's close frame so the closing handshake completes.
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                // A close that arrives with no stop and no terminal event yet is reported as
                // provider_unavailable, and a blank reason becomes "Connection closed".
                if (!cancelled && !stopRequested && terminal.compareAndSet(false, true)) {
                    onEvent(StreamingSttEvent.Error("provider_unavailable", reason.ifBlank { "Connection closed" }))
                }
            }
        }

        internal fun attach(webSocket: WebSocket) = synchronized(lock) { socket = webSocket }

        /**
         * Empty chunks are ignored, and audio after stop or cancel is discarded.
         */
        fun sendAudio(bytes: ByteArray) {
            if (bytes.isEmpty()) return
            val frame = bytes.toByteString()
            synchronized(lock) {
                if (cancelled || stopRequested) return
                val ws = socket
                if (!opened || ws == null) {
                    // When the queue is full, the oldest frame is dropped, so the 33rd early frame
                    // pushes out the first.
                    if (queuedAudio.size >= MAX_QUEUED_AUDIO_FRAMES) queuedAudio.removeFirst()
                    queuedAudio.addLast(frame)
                } else ws.send(frame)
            }
        }

        /**
         * stop takes effect once. If the socket is open it is sent now; otherwise onOpen sends it
         * after the queued audio.
         */
        fun stop() {
            synchronized(lock) {
                if (cancelled || stopRequested) return
                stopRequested = true
                if (opened) socket?.send("""{"type":"stop"}""")
            }
        }

        /**
         * cancel aborts the socket without a close handshake and sets terminal, so later Error
         * messages are dropped.
         */
        fun cancel() {
            synchronized(lock) {
                if (cancelled) return
                cancelled = true
                terminal.set(true)
                queuedAudio.clear()
                socket?.cancel()
                socket = null
            }
        }
    }

    companion object {
        private const val URL = "wss://api.dictation.example/api/v1/stt/stream"
        private const val TAG = "StreamingStt"
        private const val MAX_QUEUED_AUDIO_FRAMES = 32
    }
}
