package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val client: OkHttpClient,
) {

    // ── DSH Watch ──

    /**
     * Streams server-sent events from the DSH watch endpoint for [deviceId].
     * The underlying call has no read timeout and is cancelled when the flow closes.
     */
    fun dshWatch(deviceId: String): Flow<JSONObject> = channelFlow {
        val account = auth.requestAccount
        val request = addAuth(
            Request.Builder().url(
                "https://api.service.example/api/v1/dsh/watch?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
            ),
            account,
        ).addHeader("Accept", "text/event-stream").get().build()
        // Read timeout 0 disables it, because an event stream can sit idle between events. A
        // derived builder keeps the shared client's other settings.
        val streamClient = client.newBuilder().readTimeout(0L, TimeUnit.SECONDS).build()
        val call = streamClient.newCall(request)
        val job = launch(Dispatchers.IO) {
            call.execute().use { response ->
                val body = response.body ?: return@launch
                body.byteStream().bufferedReader().useLines { lines ->
                    lines.forEach { line ->
                        if (line.startsWith("data: ")) {
                            // Drops the six-character "data: " prefix. Other SSE fields such as
                            // "event:" or "id:" are ignored, and each data line is parsed on its
                            // own.
                            val jsonStr = line.substring(6).trim()
                            if (jsonStr.isNotEmpty()) {
                                // A line that is not valid JSON is skipped without ending the
                                // stream.
                                try {
                                    send(JSONObject(jsonStr))
                                } catch (_: Exception) {}
                            }
                        }
                    }
                }
            }
        }
        // Cancelling the call aborts the blocking read inside execute(); cancelling the job alone
        // would not unblock it.
        awaitClose { call.cancel(); job.cancel() }
    }


    // ── Pi sessions ──

    /** Ensures a CEK exists for this pi session. */
    suspend fun piEnsureSessionKey(sessionId: String) {
        e2eKeyStore.ensureSessionKey(this, "pi", sessionId)
    }

    /**
     * Fetches the pi status for the device. If a source machine is selected,
     * it must be the requested device.
     */
    suspend fun piStatus(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val path = "/api/v1/pi/status?deviceId=" + URLEncoder.encode(deviceId, "UTF-8")
        val response = get(path, account = account)
        // The account captured before the request is checked again once the response arrives,
        // before the response is used.
        checkRequestAccount(account)
        val selected = response.optJSONObject("selected")
        // getString throws if "selected" lacks sourceDeviceId.
        if (selected != null && selected.getString("sourceDeviceId") != deviceId)
            error("Check failed.")
        return response
    }


    /** Fetch the peer-key registry, then ensure and upload a CEK envelope. */
    suspend fun piPrepareChannel(deviceId: String, channel: String) {
        // When protection is not required, no key is created and nothing is fetched or uploaded.
        if (!prefs.e2eProtectionRequired) return
        val account = auth.requestAccount
        e2eKeyStore.ensureSessionKey(this, "pi", channel)
        val envelope = e2eKeyStore.prepareAtomicCreate(this, "pi", channel, deviceId)
        val peers = get(
            "/api/v1/pi/peer-keys?exclude=" + URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8"),
            account = account,
        )
        checkRequestAccount(account)
        // The key epoch and the peer registry revision go together. One CEK copy is wrapped for
        // envelope.machineId and one for this device's own public key.
        val body = JSONObject()
            .put("sessionId", channel)
            .put("keyRevision", envelope.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put("keys", JSONArray()
                .put(JSONObject().put("deviceId", envelope.machineId).put("wrappedCek", envelope.wrappedCek))
                .put(JSONObject().put("deviceId", e2eKeyStore.deviceId()).put(
                    "wrappedCek", E2ECrypto.wrapCEK(
                        requireNotNull(e2eKeyStore.cekOrNull("pi", channel)),
                        e2eKeyStore.publicKeyB64(), channel),
                )))
        post("/api/v1/pi/session-keys", body, account = account)
    }


}
