package com.belmevo.app.data.remote

import android.content.Context
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.kimi.ManagedAgentEngine
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    @ApplicationContext private val context: Context,
    private val auth: SupabaseAuth
) {
    private val prefs = PreferencesManager(context)
    private val e2eKeyStore = E2EKeyStore(context, auth)

    /**
     * Sends a Kimi RPC envelope to the device, sealed when E2E protection is required,
     * and returns the result after the reply has been opened and its metadata checked.
     */
    suspend fun kimiRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        body: JSONObject,
        engine: ManagedAgentEngine,
        isCurrent: () -> Boolean
    ): JSONObject {
        val account = auth.requestAccount
        if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
        if (!engine.supportsKAP && kind == "kap") throw IllegalStateException("Check failed.")
        val wire = engine.wire
        var envelope = JSONObject()
            .put("type", engine.requestType)
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", body)
        var e2eBridgeEpoch: String? = null
        if (prefs.e2eProtectionRequired) {
            // The selected device must be ready for this owner epoch before the envelope is sealed.
            e2eKeyStore.ensureSessionKey(this, wire, sessionId)
            val status = kimiStatus(deviceId, engine)
            val selected = status.getJSONObject("selected")
            if (selected.getString("ownerEpoch") != ownerEpoch || !selected.optBoolean("serviceReady")) {
                throw IllegalStateException("Check failed.")
            }
            // The peer-key revision becomes the key revision of the sealed frame.
            val peerKeys = get(
                "/api/v1/$wire/peer-keys?exclude=${URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")}",
                account = account
            )
            checkRequestAccount(account)
            if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
            e2eBridgeEpoch = selected.getString("e2eBridgeEpoch")
            envelope = E2EProtectedFrame.seal(
                plainFrame = envelope,
                encodings = mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                sessionId = sessionId,
                channel = wire,
                keyRevision = peerKeys.getInt("revision"),
                bridgeEpoch = selected.getString("e2eBridgeEpoch"),
                keyStore = e2eKeyStore
            )
        }
        // The account captured at the start must still be the request account after every
        // suspension, so a sign-in switch mid-call aborts instead of sending under the wrong
        // account.
        checkRequestAccount(account)
        // The 8 MiB limit (8 × 1024 × 1024 bytes) applies to the UTF-8 bytes of the sealed
        // envelope when protection is on.
        val encoded = envelope.toString().toByteArray(Charsets.UTF_8)
        // At most 8 MiB per envelope.
        require(encoded.size <= 8388608)
        val response = post(
            "/api/v1/$wire/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}",
            envelope,
            account = account,
            beforeSideEffect = {
                if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
                e2eKeyStore.noteBridgeEpoch(wire, e2eBridgeEpoch)
            }
        )
        checkRequestAccount(account)
        if (!isCurrent()) throw IllegalStateException("kimi_scope_changed")
        val inner = E2EProtectedFrame.openInbound(
            response,
            wire,
            e2eKeyStore,
            prefs.e2eProtectionRequired
        )
        // Every echoed field must match this request, so a reply for another session, device,
        // epoch or request is rejected.
        if (
            inner.getString("type") != engine.resultType ||
            inner.getString("sessionId") != sessionId ||
            inner.getString("sourceDeviceId") != deviceId ||
            inner.getString("ownerEpoch") != ownerEpoch ||
            inner.getString("requestId") != requestId ||
            inner.getString("kind") != kind
        ) throw IllegalStateException("Check failed.")
        val payload = inner.getJSONObject("payload")
        // A payload without "ok" counts as failure, since optBoolean defaults to false.
        if (!payload.optBoolean("ok")) {
            val code = payload.optString("error", "kimi_operation_failed")
            // operationState is passed on only when it is a string.
            val operationState = payload.opt("operationState") as? String
            throw KimiOperationException(code, operationState)
        }
        // An operation, or a KAP call whose action is "operation", may carry a null result and
        // yields an empty object; for any other kind a null result makes getJSONObject throw.
        if (
            payload.isNull("result") &&
            (kind == "operation" || kind == "kap" && body.optString("action") == "operation")
        ) return JSONObject()
        return payload.getJSONObject("result")
    }

}
