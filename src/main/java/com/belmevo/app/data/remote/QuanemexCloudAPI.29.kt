package com.belmevo.app.data.remote

import android.net.Uri
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import java.io.IOException
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
) {
    // ======================== Cursor Remote ========================

    suspend fun refreshCursorHistory(
        sessionId: String,
        before: JSONObject? = null,
        requestId: String? = null,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_load_history")
            .put("sessionId", sessionId)
            .put("requestId", requestId)
        // historyBefore is added, and declared for JSON encoding, only when a cursor is given.
        before?.let { frame.put("historyBefore", it) }
        val cleartext = e2eSealFrame(
            frame,
            if (before == null) emptyMap() else mapOf("historyBefore" to E2EProtectedFrame.Encoding.JSON),
            sessionId,
            "cursor",
        ) as JSONObject
        val path = "/api/v1/cursor/sessions/${URLEncoder.encode(sessionId, "UTF-8")}/history/refresh"
        return post(path, e2eHttpBody(cleartext)) as JSONObject
    }

    fun cursorStream(
        sessionId: String,
        after: Long = 0L,
        epoch: String? = null,
        onSequence: (Long) -> Unit = {},
    ): Flow<JSONObject> = flow {
        var attempt = 0
        // Sequence floor shared across reconnects, starting from the caller's "after".
        var latest = after
        while (true) {
            coroutineContext.ensureActive()
            val response = try {
                createFirst(streamClient, stream = true) {
                    "$baseUrl/api/v1/cursor/sessions/${Uri.encode(sessionId)}/stream"
                        .toHttpUrl().newBuilder()
                        .addQueryParameter("after", latest.toString())
                        .apply { if (!epoch.isNullOrBlank()) addQueryParameter("epoch", epoch) }
                        .build()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (ignored: IOException) {
                // Backoff doubles from 1 s: attempt 0, 1, 2, 3 wait 1, 2, 4 and 8 s, and attempt 4
                // or higher waits 10 s, since 16 s is capped. The shift is capped at 4, so it
                // cannot overflow.
                delay((1000L shl attempt.coerceAtMost(4)).coerceAtMost(10_000L))
                attempt++
                continue
            }

            try {
                response.use {
                    // 401 and 409 end the stream: emit the server's frame, or a
                    // failure frame if its body cannot be parsed.
                    if (it.code == 401 || it.code == 409) {
                        coroutineContext.ensureActive()
                        val body = runCatching { JSONObject(it.body.string()) }.getOrElse { error ->
                            JSONObject()
                                .put("error", "cursor_stream_failed")
                                .put("message", error.message ?: "Cursor stream failed")
                        }
                        emit(body)
                        // Returning from the flow completes it, and no reconnect follows.
                        return@flow
                    }

                    // Transient HTTP failures retain the last applied sequence floor.
                    if (it.code == 429 || it.code >= 500) {
                        // This is caught by the IOException handler below, so the stream
                        // reconnects from the current floor instead of ending.
                        throw IOException("Cursor stream temporarily unavailable (${it.code})")
                    }

                    // Any other non-success code, such as 404, ends the stream with a generic
                    // failure frame.
                    if (!it.isSuccessful) {
                        coroutineContext.ensureActive()
                        val body = JSONObject()
                            .put("error", "cursor_stream_failed")
                            .put("message", "cursor_stream_failed")
                        emit(body)
                        return@flow
                    }

                    // The backoff resets only once a connection has returned a usable response.
                    attempt = 0
                    suspend fun emitFrame(event: String?, data: JSONObject?) {
                        if (event == "cursor.baseline" && data != null) {
                            // A baseline without a session object is ignored, and the floor is
                            // left unchanged.
                            val baseline = if (data.has("session")) data.getJSONObject("session") else return
                            // The baseline replaces the floor outright, even with a lower value.
                            // Later events are then compared against the server's sequence.
                            latest = baseline.optLong("globalSequence", latest)
                            onSequence(latest)
                            emit(
                                JSONObject()
                                    .put("kind", "baseline")
                                    .put("protocolVersion", data.optInt("protocolVersion", 1))
                                    .put("session", baseline),
                            )
                        } else if (event == "cursor.event" && data != null) {
                            val sequence = data.optLong("globalSequence", latest)
                            // Only strictly newer sequences are emitted, so frames replayed after
                            // a reconnect are dropped. An event without globalSequence defaults to
                            // latest and is also dropped.
                            if (sequence > latest) {
                                latest = sequence
                                onSequence(latest)
                                emit(
                                    JSONObject()
                                        .put("kind", "event")
                                        .put("event", data),
                                )
                            }
                        }
                    }

                    parseSseFrames(
                        stream = it.body.byteStream(),
                        registerCanceller = ::registerStreamCanceller,
                        unregisterCanceller = ::unregisterStreamCanceller,
                    ) { event, data ->
                        coroutineContext.ensureActive()
                        emitFrame(event, data)
                    }
                    coroutineContext.ensureActive()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: javax.net.ssl.SSLException) {
                recordTlsFailureIfNeeded(error)
                throw error
            } catch (ignored: IOException) {
                // Transport read failures use the same monotonic reconnect floor.
            }

            // Reached after a clean end of the stream, a 429 or 5xx, or a read failure. It
            // reconnects with "after" set to the latest applied sequence.
            delay((1000L shl attempt.coerceAtMost(4)).coerceAtMost(10_000L))
            attempt++
        }
    }.flowOn(Dispatchers.IO)

    suspend fun getCursorModels(): JSONObject = get("/api/v1/cursor/models") as JSONObject

    suspend fun getCursorUsage(): CursorUsageWindow? {
        // A response without a "window" object yields null.
        val window = (get("/api/v1/cursor/usage") as JSONObject)
            .optJSONObject("window") ?: return null
        fun number(name: String): Double? {
            // A NaN default turns a missing or non-numeric field into null rather than 0.
            val value = window.optDouble(name, Double.NaN)
            return if (value.isNaN()) null else value
        }
        return CursorUsageWindow(
            remainingCents = number("remainingCents"),
            limitCents = number("limitCents"),
            usedPercent = number("usedPercent"),
            remainingPercent = number("remainingPercent"),
            resetsAt = number("resetsAt"),
        )
    }

    /**
     * Returns the sealed relay body for an atomic Cursor create turn on the
     * preferred machine.
     */
    suspend fun prepareCursorCreate(
        cwd: String,
        content: String,
        capabilityRevision: String,
        intentId: String = java.util.UUID.randomUUID().toString().lowercase(),
        model: String? = null,
        sourceDeviceId: String,
    ): JSONObject {
        // The same provisional id keys both the key bootstrap and the sealing. For example,
        // intentId "a1" gives "cursor-new:a1".
        val provisionalSessionId = "cursor-new:$intentId"
        val frame = JSONObject()
            .put("type", "cursor_create_turn")
            .put("cursorProtocolVersion", 1)
            .put("provisionalSessionId", provisionalSessionId)
            .put("preferredMachineId", sourceDeviceId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("cwd", cwd)
            .put("content", content)
        // A blank model is omitted rather than sent as an empty string.
        model?.takeIf { it.isNotBlank() }?.let { frame.put("model", it) }
        // The bootstrap fields are added before sealing, and only when E2E protection is required.
        if (prefs.e2eProtectionRequired) {
            // The create frame carries the key bootstrap for the provisional session.
            val bootstrap = e2eKeyStore.prepareAtomicCreate(
                this,
                "cursor",
                provisionalSessionId,
            )
            frame.put("e2eBootstrapVersion", 1)
                .put("keyEpoch", bootstrap.keyEpoch)
                .put("wrappedCek", bootstrap.wrappedCek)
        }
        val body = e2eSealFrame(
            frame,
            mapOf(
                "cwd" to E2EProtectedFrame.Encoding.TEXT,
                "content" to E2EProtectedFrame.Encoding.TEXT,
            ),
            provisionalSessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }

    /**
     * Returns the sealed relay body for a prompt in an existing Cursor session.
     */
    suspend fun prepareCursorPrompt(
        sessionId: String,
        content: String,
        capabilityRevision: String,
        intentId: String = java.util.UUID.randomUUID().toString().lowercase(),
        model: String? = null,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_send")
            .put("cursorProtocolVersion", 1)
            .put("sessionId", sessionId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("content", content)
        model?.takeIf { it.isNotBlank() }?.let { frame.put("model", it) }
        val body = e2eSealFrame(
            frame,
            mapOf("content" to E2EProtectedFrame.Encoding.TEXT),
            sessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }

    suspend fun prepareCursorContinuation(
        sessionId: String,
        capabilityRevision: String,
        intentId: String,
    ): JSONObject {
        val frame = JSONObject()
            .put("type", "cursor_send")
            .put("cursorProtocolVersion", 1)
            .put("sessionId", sessionId)
            .put("intentId", intentId)
            .put("capabilityRevision", capabilityRevision)
            .put("prepareOnly", true)
        // A prepare-only continuation carries no content, so no field is marked for protected
        // encoding.
        val body = e2eSealFrame(
            frame,
            emptyMap(),
            sessionId,
            "cursor",
        ) as JSONObject
        return e2eHttpBody(body)
    }
}
