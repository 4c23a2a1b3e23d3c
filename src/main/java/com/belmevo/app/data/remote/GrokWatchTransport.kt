/*
 * Turns a blocking OkHttp call into a Flow. A coroutine on the IO dispatcher runs the call, reads
 * the body line by line as server-sent events, and sends each parsed event downstream. Around each
 * read it checks coroutine cancellation and calls checkScope. When collection stops, both the HTTP
 * call and the reader job are cancelled.
 */
package com.belmevo.app.data.remote

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import okhttp3.Call

internal object GrokWatchTransport {
    /**
     * Reads a server-sent event stream from [call] and emits every non-null
     * result of [parse] for each complete event; `id:` lines are reported to [onSeq].
     */
    fun <T> events(
        call: Call,
        checkScope: () -> Unit,
        onSeq: (Int) -> Unit,
        parse: (seq: Int, payload: String) -> T?
    ): Flow<T> = callbackFlow {
        val job = launch(Dispatchers.IO) {
            try {
                ensureActive(); checkScope()
                call.execute().use { response ->
                    ensureActive(); checkScope()
                    if (!response.isSuccessful) {
                        throw IllegalStateException("Grok watch HTTP ${response.code}")
                    }
                    val src = response.body?.source()
                        ?: throw IllegalStateException("Grok watch: empty body")
                    var lastSeq = 0
                    var payload = StringBuilder()
                    while (true) {
                        ensureActive()
                        val line = src.readUtf8Line() ?: break
                        ensureActive(); checkScope()
                        when {
                            line.startsWith("id:") -> {
                                // A non-numeric id keeps the previous sequence but still reports
                                // it: 'id: x' after 'id: 7' calls onSeq(7) again.
                                lastSeq = line.removePrefix("id:").trim().toIntOrNull() ?: lastSeq
                                onSeq(lastSeq)
                            }
                            line.startsWith("data:") -> {
                                // Several data lines are joined with newlines, so 'data: a' then
                                // 'data: b' gives "a\nb".
                                if (payload.isNotEmpty()) payload.append('\n')
                                payload.append(line.removePrefix("data:").trimStart())
                            }
                            // A blank line ends the current event.
                            line.isEmpty() && payload.isNotEmpty() -> {
                                // Events with no data lines are skipped, and lastSeq carries over
                                // to later events.
                                val data = payload.toString(); payload = StringBuilder()
                                parse(lastSeq, data)?.let { send(it) }
                            }
                        }
                    }
                }
                // If the stream ends without a closing blank line, the buffered event is dropped
                // and the flow completes normally.
                close()
            } catch (e: Exception) {
                // Any failure closes the flow with that exception, including a non-2xx response, a
                // missing body, or an error thrown by checkScope or parse.
                close(e)
            }
        }
        // Cancelling the call unblocks a pending read so the job can finish.
        awaitClose { call.cancel(); job.cancel() }
    }
}
