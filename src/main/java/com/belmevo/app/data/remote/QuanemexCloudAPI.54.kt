package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val client: OkHttpClient,
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore
) {

    // ─── Kimi watch ────────────────────────────────────────────────────────

    fun kimiWatch(deviceId: String, engine: ManagedAgentEngine): Flow<JSONObject> = channelFlow {
        val account = auth.requestAccount
        val req = addAuth(
            Request.Builder().url("https://api.service.example/api/v1/${engine.wire}/watch?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"),
            account
        )
            .addHeader("Accept", "text/event-stream")
            .get().build()
        // The event stream stays open, so it has no read timeout.
        val streamClient = client.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        val call = streamClient.newCall(req)
        // The blocking read runs on the IO dispatcher. It is launched inside the flow's scope, so
        // it stops when collection ends.
        val job = launch(Dispatchers.IO) {
            kimiReader(call, this@channelFlow, account, engine, deviceId)
        }
        // Cancelling the call unblocks a read waiting on the open stream. The reader job is then
        // cancelled.
        awaitClose { call.cancel(); job.cancel() }
    }

    // ─── DSH ───────────────────────────────────────────────────────────────

    suspend fun dshBridge(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val base = "/api/v1/dsh/bridge?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"
        val r = get(base, account = account)
        checkRequestAccount(account)
        return r
    }

    suspend fun dshStatus(deviceId: String): JSONObject {
        require(deviceId.isNotBlank())
        val account = auth.requestAccount
        val base = "/api/v1/dsh/status?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}"
        val r = get(base, account = account)
        checkRequestAccount(account)
        // Without "selected", the response is returned unchecked. With it, check throws unless the
        // source device matches the requested one.
        val s = r.optJSONObject("selected")
        if (s != null) {
            check(s.getString("sourceDeviceId") == deviceId)
            // A missing capabilities object or dshProtocol also fails here, since optInt gives 0
            // and a null object never equals 1.
            if (s.optJSONObject("capabilities")?.optInt("dshProtocol") != 1)
                error("dsh_upgrade_required")
        }
        return r
    }

    // Publishes the channel's session key, wrapped for the target device and for this device.
    suspend fun dshPrepareChannel(deviceId: String, channel: String) {
        // Nothing is published when E2E protection is not required.
        if (!prefs.e2eProtectionRequired) return
        val account = auth.requestAccount
        // The session key must exist before cekOrNull reads it below, or requireNotNull throws.
        e2eKeyStore.ensureSessionKey(this, "dsh", channel)
        val prepared = e2eKeyStore.prepareAtomicCreate(this, "dsh", channel, deviceId)
        val peers = get("/api/v1/dsh/peer-keys?exclude=${URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")}", account = account)
        checkRequestAccount(account)
        // Keys holds two entries: the prepared wrap for the target device and a wrap with this
        // device's own public key. getInt throws if "revision" is missing.
        val body = JSONObject().put("sessionId", channel).put("keyRevision", prepared.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put("keys", JSONArray()
                .put(JSONObject().put("deviceId", prepared.machineId).put("wrappedCek", prepared.wrappedCek))
                .put(JSONObject().put("deviceId", e2eKeyStore.deviceId()).put("wrappedCek",
                    E2ECrypto.wrapCEK(requireNotNull(e2eKeyStore.cekOrNull("dsh", channel)), e2eKeyStore.publicKeyB64(), channel))))
        post("/api/v1/dsh/session-keys", body, account = account)
    }

}
