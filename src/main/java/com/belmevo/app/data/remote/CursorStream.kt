/*
 * Streams cursor session events as server-sent events. streamCursor builds an authenticated GET
 * for events after a given sequence, first requiring a session key when end-to-end protection is
 * on. readCursorEvents then parses the body line by line, reports ids and comment lines through
 * onSequence, and emits one JSONObject per completed event. A watcher coroutine ties the OkHttp
 * call to scope cancellation, and the response is closed on every exit from the reader.
 */
package com.belmevo.app.data.remote

import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

internal suspend fun readCursorEvents(
    response: Response,
    onSequence: (Long) -> Unit,
    collector: FlowCollector<JSONObject>,
    call: Call,
) {
    coroutineScope {
        // Aborts the HTTP call once this scope is cancelled.
        val cancellation = launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                awaitCancellation()
            } finally {
                call.cancel()
            }
        }
        try {
            try {
                if (!response.isSuccessful) throw Exception("Cursor stream HTTP ${response.code}")
                // The stream is refused unless the server declares the atomic-v1 replay mode in
                // x-cursor-replay.
                if (response.header("x-cursor-replay") != "atomic-v1") {
                    throw IllegalStateException("cursor_history_replay_unavailable")
                }
                val source = response.body?.source() ?: throw IllegalStateException("Cursor stream: empty body")
                var dataLines = StringBuilder()
                while (!source.exhausted()) {
                    val line = source.readUtf8Line() ?: break
                    if (line.startsWith("id:")) {
                        // Ids that do not parse as a Long are ignored rather than reported.
                        line.removePrefix("id:").trim().toLongOrNull()?.let(onSequence)
                    } else if (line.startsWith("data:")) {
                        // Data lines are concatenated without a separator, so the lines {"a": and
                        // 1} parse together as {"a":1}.
                        dataLines.append(line.removePrefix("data:").trimStart())
                    } else if (line.startsWith(":")) {
                        // Comment lines are reported as sequence -1 rather than as an id.
                        onSequence(-1L)
                    } else if (line.isEmpty() && dataLines.isNotEmpty()) {
                        val json = JSONObject(dataLines.toString())
                        dataLines = StringBuilder()
                        collector.emit(json)
                    }
                }
            } catch (e: IOException) {
                // An IOException after the call was cancelled is rethrown as a cancellation, not a
                // network failure.
                if (call.isCanceled()) throw CancellationException("cursor_stream_cancelled") else throw e
            }
        } finally {
            // Cancelling the watcher runs its finally block, so the call is cancelled on normal
            // completion too, before the response is closed.
            cancellation.cancel()
            response.close()
        }
    }
}

// Opens the cursor session event stream (SSE) after the given sequence,
// optionally scoped to an epoch, and emits its events into this collector.
internal suspend fun FlowCollector<JSONObject>.streamCursor(
    sessionId: String, epoch: String?, api: QuanemexCloudAPI,
    after: Long, onSequence: (Long) -> Unit,
) {
    val enc = URLEncoder.encode(sessionId, "UTF-8")
    val epochQ = if (epoch != null) "&epoch=${URLEncoder.encode(epoch, "UTF-8")}" else ""
    if (api.prefs.e2eProtectionRequired) {
        api.e2eKeyStore.ensureSessionKey(api, "cursor", sessionId)
        if (api.e2eKeyStore.cekOrNull("cursor", sessionId) == null) {
            throw QuanemexCloudAPI.E2EMissingSessionKeyException("cursor", sessionId)
        }
    }
    val token = api.auth.getValidToken().getOrThrow()
    val reqBld = Request.Builder()
        .url(
            "https://api.backend.example/api/v1/cursor/sessions/$enc/events" +
                "?after=${after.coerceAtLeast(0L)}$epochQ"
        )
        .addHeader("Authorization", "Bearer $token")
        .addHeader("X-Belmevo-Platform", "android")
        .addHeader("X-Belmevo-Version", "3.1.10")
        .addHeader("Accept", "text/event-stream")
    api.prefs.deviceId.first()?.let { reqBld.addHeader("X-Device-Id", it) }
    val req = reqBld.get().build()
    // A read timeout of zero disables the timeout, so a long gap between events does not fail the
    // read.
    val sseClient = api.client.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS).build()
    val call = sseClient.newCall(req)
    val response = call.execute()
    coroutineScope {
        readCursorEvents(response, onSequence, this@streamCursor, call)
    }
}
