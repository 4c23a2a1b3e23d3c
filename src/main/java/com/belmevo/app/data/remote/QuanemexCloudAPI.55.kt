package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.subscription.SubscriptionAccount
import java.net.URLEncoder
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore
) {

    /** Sends one dsh request, sealed when E2E protection is required, and returns the checked result payload. */
    suspend fun dshRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        payload: JSONObject?,
        beforeHandoff: () -> Unit = {},
        isCurrent: () -> Boolean
    ): JSONObject {
        // Captures the account once so that every call in this request uses it, and it is
        // rechecked after each suspending step.
        val requestAccount = auth.requestAccount
        check(isCurrent()) { "dsh_scope_changed" }
        var request = JSONObject()
            .put("type", "dsh_request")
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", payload)
        // Stays null when E2E protection is not required.
        var bridgeEpoch: String? = null
        if (prefs.e2eProtectionRequired) {
            e2eKeyStore.ensureSessionKey(this, "dsh", sessionId)
            val status = dshStatus(deviceId).getJSONObject("selected")
            // Sealing goes ahead only if the selected device still reports the same owner epoch
            // and a ready service.
            check(status.getString("ownerEpoch") == ownerEpoch && status.optBoolean("serviceReady"))
            val keys = get(
                "/api/v1/dsh/peer-keys?exclude=${
                    URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")
                }",
                account = requestAccount
            )
            checkRequestAccount(requestAccount)
            // The status and key fetches can suspend, so the scope is checked again before
            // sealing.
            check(isCurrent()) { "dsh_scope_changed" }
            bridgeEpoch = status.getString("e2eBridgeEpoch")
            request = E2EProtectedFrame.seal(
                request,
                mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                sessionId,
                "dsh",
                keys.getInt("revision"),
                status.getString("e2eBridgeEpoch"),
                e2eKeyStore
            )
        }
        checkRequestAccount(requestAccount)
        // Upper bound on the encoded request body (12 MiB).
        val body = request.toString().toByteArray(Charsets.UTF_8)
        require(body.size <= 12 * 1024 * 1024)
        val response =
            post("/api/v1/dsh/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}", request,
                account = requestAccount) {
                    check(isCurrent()) { "dsh_scope_changed" }
                    // Records the bridge epoch only after the scope check passes, just before the
                    // request is handed off; it stays null when E2E protection is not required.
                    e2eKeyStore.noteBridgeEpoch("dsh", bridgeEpoch)
                    beforeHandoff()
                }
        checkRequestAccount(requestAccount)
        check(isCurrent()) { "dsh_scope_changed" }
        val result = E2EProtectedFrame.openInbound(
            response,
            "dsh",
            e2eKeyStore,
            prefs.e2eProtectionRequired
        )
        // The result must repeat every identifying field of the request, or it is rejected.
        check(
            result.getString("type") == "dsh_result" &&
                result.getString("sessionId") == sessionId &&
                result.getString("sourceDeviceId") == deviceId &&
                result.getString("ownerEpoch") == ownerEpoch &&
                result.getString("requestId") == requestId &&
                result.getString("kind") == kind
        ) { "Check failed." }
        val resultPayload = result.getJSONObject("payload")
        // A missing or false "ok" throws, with "dsh_operation_failed" as the default error.
        if (!resultPayload.optBoolean("ok")) {
            throw DshOperationException(
                resultPayload.optString("error", "dsh_operation_failed"),
                resultPayload.opt("operationState") as? String
            )
        }
        // An "operation" with a null result yields an empty object; any other kind with a null
        // result makes getJSONObject throw.
        return if (resultPayload.isNull("result") && kind == "operation") {
            JSONObject()
        } else {
            resultPayload.getJSONObject("result")
        }
    }

}
