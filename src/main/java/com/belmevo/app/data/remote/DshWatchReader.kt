/*
 * Reads a blocking server-sent-events stream and forwards its events into a producer channel. Each
 * blank line dispatches the accumulated data as one JSON object. A ready event becomes a minimal
 * ready marker. A dsh_event frame is opened with a per-session key and must come from the expected
 * device. The account is rechecked before each line and after key setup. A normal end closes the
 * channel, while any exception, including a non-success status, closes it with that error.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.subscription.SubscriptionAccount
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.isActive
import org.json.JSONObject

internal class DshWatchReader(
    private val call: okhttp3.Call,
    private val channel: ProducerScope<JSONObject>,
    private val api: QuanemexCloudAPI,
    private val account: SubscriptionAccount?,
    private val deviceId: String
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            call.execute().use { response ->
                if (!response.isSuccessful) {
                    throw IllegalStateException("Check failed.")
                }
                val source = response.body?.source()
                    ?: throw IllegalStateException("dsh_stream_empty")
                var eventName = ""
                var dataBuf = ""
                // The loop stops on scope cancellation, on end of stream, or when readUtf8Line
                // returns null.
                while (scope.isActive && !source.exhausted()) {
                    api.checkRequestAccount(account)
                    val line = source.readUtf8Line() ?: break
                    // Server-sent events: a blank line dispatches the buffered data.
                    when {
                        line.startsWith("event:") -> eventName = line.removePrefix("event:").trim()
                        // Several data lines are joined with no separator, each one trimmed,
                        // before parsing.
                        line.startsWith("data:") -> dataBuf += line.removePrefix("data:").trim()
                        // Blank lines with nothing buffered are ignored, and so are lines without
                        // a known prefix.
                        line.isEmpty() && dataBuf.isNotEmpty() -> {
                            val obj = JSONObject(dataBuf)
                            if (eventName == "ready") {
                                channel.send(JSONObject().put("type", "ready"))
                            } else if (obj.optString("type") == "dsh_event") {
                                api.e2eKeyStore.ensureSessionKey(
                                    api,
                                    "dsh",
                                    obj.getString("sessionId")
                                )
                                api.checkRequestAccount(account)
                                val inner = E2EProtectedFrame.openInbound(
                                    obj, "dsh", api.e2eKeyStore, api.prefs.e2eProtectionRequired
                                )
                                // A frame from any other device aborts the whole stream through
                                // the catch below.
                                if (inner.getString("sourceDeviceId") != deviceId) {
                                    throw IllegalStateException("Check failed.")
                                }
                                channel.send(inner)
                            }
                            eventName = ""
                            dataBuf = ""
                        }
                    }
                }
            }
            channel.close()
        } catch (error: Exception) {
            channel.close(error)
        }
    }
}
