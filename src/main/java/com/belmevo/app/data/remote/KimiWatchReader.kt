/*
 * Reads a server-sent event stream from an HTTP call and forwards decoded events into a producer
 * channel. invoke accumulates event and data lines until a blank line. It then either sends a
 * ready marker or, for frames of the engine's event type, ensures a session key, opens the
 * protected frame and checks its source device before sending. The account is rechecked before
 * every line read, and the channel is closed on normal end or with the failure's cause.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive
import okhttp3.Call
import org.json.JSONObject

internal class KimiWatchReader(
    private val call: Call,
    private val producerScope: ProducerScope<JSONObject>,
    private val api: QuanemexCloudAPI,
    private val account: SubscriptionAccount,
    private val engine: ManagedAgentEngine,
    private val deviceId: String,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) throw IllegalStateException("Check failed.")
                val body = response.body?.source() ?: throw IllegalStateException("kimi_stream_empty")
                var currentEvent = ""
                var dataLines = ""
                // Caps the buffered payload at 8 * 1024 * 1024 = 8,388,608, measured as String
                // length rather than encoded bytes.
                val maxDataBytes = 8L * 1024 * 1024
                // Ends on scope cancellation, on an exhausted source, or when readUtf8Line returns
                // null.
                while (scope.isActive && !body.exhausted()) {
                    api.checkRequestAccount(account)
                    val line = body.readUtf8Line() ?: break
                    // Server-sent events: an empty line dispatches the buffered data.
                    when {
                        line.startsWith("event:") -> currentEvent = line.removePrefix("event:").trim()
                        line.startsWith("data:") -> {
                            // An oversized payload makes require throw, which the catch below
                            // turns into closing the channel with that exception.
                            require(dataLines.length.toLong() + line.length <= maxDataBytes)
                            // Several data lines are trimmed and joined with no separator.
                            dataLines += line.removePrefix("data:").trim()
                        }
                        line.isEmpty() && dataLines.isNotEmpty() -> {
                            // The payload is parsed even for a ready event, so invalid JSON there
                            // still fails the stream.
                            val line = JSONObject(dataLines)
                            if (currentEvent == "ready") {
                                producerScope.send(JSONObject().put("type", "ready"))
                                dataLines = ""
                                currentEvent = ""
                                continue
                            }
                            if (line.optString("type") == engine.eventType) {
                                val toDevice = line.getString("sessionId")
                                // The session key for the frame's sessionId must exist before
                                // openInbound can open the frame.
                                api.e2eKeyStore.ensureSessionKey(api, engine.wire, toDevice)
                                val inner = E2EProtectedFrame.openInbound(
                                    line,
                                    engine.wire,
                                    api.e2eKeyStore,
                                    api.prefs.e2eProtectionRequired,
                                )
                                // A frame from another device ends the whole stream rather than
                                // being skipped.
                                if (inner.getString("sourceDeviceId") != deviceId) {
                                    throw IllegalStateException("Check failed.")
                                }
                                producerScope.send(inner)
                            }
                            // Events of any other type are dropped, and the buffers reset for the
                            // next event.
                            dataLines = ""
                            currentEvent = ""
                        }
                    }
                }
            }
            producerScope.close()
        } catch (e: Exception) {
            // Because CancellationException is an Exception, cancellation during send also lands
            // here and closes the channel with it.
            producerScope.close(e)
        }
    }
}
