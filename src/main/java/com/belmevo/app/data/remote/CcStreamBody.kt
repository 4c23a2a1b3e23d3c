/*
 * Opens a server-sent event stream for one session on the given engine and emits each decoded
 * frame to the collector. When protection is required, a session key is ensured first, and the
 * call fails if none is available. The request then carries a bearer token and afterSeq, so the
 * server resumes after the last sequence seen. Lines are read until the body ends: id lines report
 * their sequence through onSeq, comment lines report -1 as a heartbeat, and data lines collect
 * until a blank line ends the event.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.model.CCFrame
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.first
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

internal suspend fun QuanemexCloudAPI.ccStreamBody(
    collector: FlowCollector<CCFrame>,
    sessionId: String,
    engine: String,
    afterSeq: Long,
    onSeq: (Long) -> Unit,
) {
    val enc = URLEncoder.encode(sessionId, "UTF-8")
    val route = engine
    if (prefs.e2eProtectionRequired) {
        e2eKeyStore.ensureSessionKey(this, engine, sessionId)
        // ensureSessionKey is not relied on to succeed, so the key is checked again and the stream
        // is refused before any request is sent.
        if (e2eKeyStore.cekOrNull(engine, sessionId) == null) {
            throw QuanemexCloudAPI.E2EMissingSessionKeyException(engine, sessionId)
        }
    }
    val token = auth.getValidToken().getOrThrow()
    val req = Request.Builder()
        .url("https://api.cloud-relay.example/api/v1/$route/stream?sessionId=$enc&afterSeq=$afterSeq")
        .addHeader("Authorization", "Bearer $token")
        .addHeader("X-Belmevo-Platform", "android")
        .addHeader("X-Belmevo-Version", "3.1.10")
        .addHeader("Accept", "text/event-stream")
    prefs.deviceId.first()?.let { req.addHeader("X-Device-Id", it) }
    val request = req.get().build()

    // A read timeout of 0 disables it, so long quiet gaps between events do not end the call.
    val sseClient = client.newBuilder()
        .readTimeout(0, TimeUnit.SECONDS)
        .build()

    val response = sseClient.newCall(request).execute()
    response.use { resp ->
        if (!resp.isSuccessful) throw Exception("CC stream HTTP ${resp.code}")
        val source = resp.body?.source() ?: throw Exception("CC stream: empty body")
        var dataBuf = StringBuilder()
        while (!source.exhausted()) {
            val line = source.readUtf8Line() ?: break
            when {
                // "id: 42" reports 42, while a non-numeric id is skipped by continue without
                // calling onSeq.
                line.startsWith("id:") -> onSeq(line.removePrefix("id:").trim().toLongOrNull() ?: continue)
                line.startsWith("data:") -> {
                    // Several data lines in one event are joined with newlines into a single
                    // payload.
                    if (dataBuf.isNotEmpty()) dataBuf.append('\n')
                    dataBuf.append(line.removePrefix("data:").trimStart())
                }
                line.startsWith(":") -> onSeq(-1L) // heartbeat
                // A blank line ends the event, and a blank line with nothing buffered is ignored.
                line.isEmpty() && dataBuf.isNotEmpty() -> {
                    val payload = dataBuf.toString()
                    dataBuf = StringBuilder()
                    // Frames that fail to parse or open are skipped
                    val frame = try {
                        val inbound = E2EProtectedFrame.openInbound(JSONObject(payload), engine, e2eKeyStore, prefs.e2eProtectionRequired)
                        decodeCCFrame(inbound)
                    } catch (_: Throwable) {
                        null
                    }
                    if (frame != null) collector.emit(frame)
                }
            }
        }
    }
}
