package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2ECrypto
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
    private val auth: SupabaseAuth
) {

    /**
     * Prepares the end-to-end keys for a channel before its first send, when e2e
     * protection is required: ensures a session key, prepares the atomic create,
     * fetches the peer keys of the other devices and uploads the wrapped channel
     * key for the peer device and for this device.
     */
    suspend fun kimiPrepareChannel(
        deviceId: String,
        channel: String,
        engine: ManagedAgentEngine = ManagedAgentEngine.KIMI
    ) {
        if (!prefs.e2eProtectionRequired) return
        // Captured once so every request below uses the same account.
        val account = auth.getRequestAccount()
        e2eKeyStore.ensureSessionKey(this, engine.wire, channel)
        val bootstrap = e2eKeyStore.prepareAtomicCreate(this, engine.wire, channel, deviceId)
        // This device's own id is excluded and URL-encoded because it goes into a query parameter.
        val peers = get(
            "/api/v1/" + engine.wire + "/peer-keys?exclude=" +
                URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8"),
            account = account
        )
        // Runs between the fetch and the upload, so the post is reached only after this check
        // passes for the account captured at the start.
        checkRequestAccount(account)
        val body = JSONObject()
            .put("sessionId", channel)
            .put("keyRevision", bootstrap.keyEpoch)
            .put("peerRevision", peers.getInt("revision"))
            .put(
                "keys",
                JSONArray()
                    .put(
                        JSONObject()
                            .put("deviceId", bootstrap.machineId)
                            .put("wrappedCek", bootstrap.wrappedCek)
                    )
                    .put(
                        JSONObject()
                            .put("deviceId", e2eKeyStore.deviceId())
                            .put(
                                "wrappedCek",
                                E2ECrypto.wrapCEK(
                                    requireNotNull(e2eKeyStore.cekOrNull(engine.wire, channel)),
                                    e2eKeyStore.publicKeyB64(),
                                    channel
                                )
                            )
                    )
            )
        post("/api/v1/" + engine.wire + "/session-keys", body, account = account)
    }
}
