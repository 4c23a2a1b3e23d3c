/*
 * Streams server-sent events from an OkHttp call into a coroutine producer. Bytes go one at a time
 * to a PiSSEDecoder. Ready frames are forwarded as markers, and pi_event frames are opened with
 * the session's end-to-end key and forwarded only if the expected device sent them. Any failure
 * closes the producer with that error.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.pi.PiSSEDecoder
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive
import okhttp3.Call
import org.json.JSONObject

/**
 * Reads the Pi SSE stream of [call] byte by byte, forwarding `ready` markers and opened
 * `pi_event` frames from [deviceId] to [producer]. The producer is closed when the stream
 * ends, or closed with the error if reading fails.
 */
internal suspend fun QuanemexCloudAPI.readPiStream(
    call: Call,
    producer: ProducerScope<JSONObject>,
    account: SubscriptionAccount,
    deviceId: String,
) {
    try {
        call.execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("Check failed.")
            val source = response.body?.source() ?: throw IllegalStateException("pi_stream_empty")
            val decoder = PiSSEDecoder()
            // Stops on coroutine cancellation or at the end of the body, and the account check
            // runs before every byte.
            while (currentCoroutineContext().isActive && !source.exhausted()) {
                checkRequestAccount(account)
                // Masking turns the signed byte into 0 to 255, so -1 becomes 255; a null result
                // means no frame is complete yet.
                val frame = decoder.feed(source.readByte().toInt() and 0xff) ?: continue
                if (frame.name == "ready") {
                    producer.send(JSONObject().put("type", "ready"))
                } else {
                    val event = JSONObject(frame.data)
                    if (event.optString("type") == "pi_event") {
                        val sessionId = event.getString("sessionId")
                        // The session key must be ensured before openInbound uses it.
                        e2eKeyStore.ensureSessionKey(this@readPiStream, "pi", sessionId)
                        val plain = E2EProtectedFrame.openInbound(
                            event,
                            "pi",
                            e2eKeyStore,
                            prefs.e2eProtectionRequired,
                        )
                        // A mismatch throws, and the catch below turns that into closing the
                        // producer with an error.
                        if (plain.getString("sourceDeviceId") != deviceId) {
                            throw IllegalStateException("Check failed.")
                        }
                        producer.send(plain)
                    }
                }
            }
            decoder.finish()
        }
        producer.close()
    } catch (error: Exception) {
        producer.close(error)
    }
}
