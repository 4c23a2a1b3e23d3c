package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.text.Charsets
import okhttp3.HttpUrl
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val auth: SupabaseAuth,
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
) {

    companion object {
        /**
         * Returns true only for https URLs whose host is one of TRUSTED_MEDIA_HOSTS.
         */
        internal fun isTrustedMediaUrl(url: HttpUrl): Boolean {
            if (url.scheme != "https") return false
            return url.host.lowercase() in TRUSTED_MEDIA_HOSTS
        }
    }

    suspend fun piRpc(
        deviceId: String,
        ownerEpoch: String,
        sessionId: String,
        kind: String,
        requestId: String,
        payload: JSONObject,
        isCurrent: () -> Boolean,
    ): JSONObject {
        // Captured once before any suspension, so every later checkRequestAccount call compares
        // against the account this request started under.
        val requestAccount = auth.requestAccount
        check(isCurrent()) { "pi_scope_changed" }
        var e2eEpoch: String? = null
        val body = JSONObject()
            .put("type", "pi_request")
            .put("sourceDeviceId", deviceId)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionId", sessionId)
            .put("kind", kind)
            .put("requestId", requestId)
            .put("payload", payload)
        val transparentBody =
            if (prefs.e2eProtectionRequired) {
                e2eKeyStore.ensureSessionKey(this, "pi", sessionId)
                val status = piStatus(deviceId)
                val selected = status.optJSONObject("selected")
                if (selected == null || !selected.optBoolean("serviceReady")) {
                    throw PiOperationException("pi_bridge_offline", "rejected")
                }
                if (selected.getString("ownerEpoch") != ownerEpoch) {
                    throw PiOperationException("pi_owner_mismatch", "rejected")
                }
                val encodedExclude =
                    URLEncoder.encode(e2eKeyStore.deviceId(), "UTF-8")
                val peerKeys = get("/api/v1/pi/peer-keys?exclude=$encodedExclude", account = requestAccount)
                checkRequestAccount(requestAccount)
                // Re-checked because the status and peer-key calls suspend, and the scope may
                // change meanwhile.
                check(isCurrent()) { "pi_scope_changed" }
                e2eEpoch = selected.getString("e2eBridgeEpoch")
                E2EProtectedFrame.seal(
                    plaintext = body,
                    encodings = mapOf("payload" to E2EProtectedFrame.Encoding.JSON),
                    sessionId = sessionId,
                    scope = "pi",
                    recipientRevision = peerKeys.getInt("revision"),
                    bridgeEpoch = selected.getString("e2eBridgeEpoch"),
                    keyStore = e2eKeyStore,
                )
            } else {
                body
            }
        checkRequestAccount(requestAccount)
        val encoded = transparentBody.toString()
        val byteCount = encoded.toByteArray(Charsets.UTF_8).size
        // The limit is on the UTF-8 byte length of the body, not its character count: 8 * 1024 *
        // 1024 = 8,388,608 bytes.
        require(byteCount <= 8 * 1024 * 1024)
        val response = try {
            post(
                "/api/v1/pi/rpc?deviceId=${URLEncoder.encode(deviceId, "UTF-8")}",
                body = transparentBody,
                account = requestAccount,
                onSent = {
                    check(isCurrent()) { "pi_scope_changed" }
                    e2eKeyStore.noteBridgeEpoch("pi", e2eEpoch)
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (error: Exception) {
            val (status, code) = ComputerLinkHttpError.parse(error)
            if (status == 409 && code == "pi_owner_mismatch" ||
                status == 503 && (code == "pi_bridge_offline" || code == "pi_request_capacity")
            ) {
                // The code is non-null here because the condition above matched it against a
                // literal.
                throw PiOperationException(requireNotNull(code), "rejected")
            }
            throw error
        }
        checkRequestAccount(requestAccount)
        check(isCurrent()) { "pi_scope_changed" }
        val envelope = E2EProtectedFrame.openInbound(
            response,
            "pi",
            e2eKeyStore,
            required = prefs.e2eProtectionRequired,
        )
        // The reply must echo every identifying field of this request, so a reply meant for
        // another session, device, owner epoch or request fails here.
        check(envelope.getString("type") == "pi_result")
        check(envelope.getString("sessionId") == sessionId)
        check(envelope.getString("sourceDeviceId") == deviceId)
        check(envelope.getString("ownerEpoch") == ownerEpoch)
        check(envelope.getString("requestId") == requestId)
        check(envelope.getString("kind") == kind)
        val inner = envelope.getJSONObject("payload")
        if (!inner.optBoolean("ok")) {
            throw PiOperationException(
                inner.optString("error", "pi_operation_failed"),
                inner.opt("delivery") as? String,
            )
        }
        // An "operation" with a null result yields an empty object instead of failing.
        if (inner.isNull("result") && kind == "operation") return JSONObject()
        // The "models" result is a JSON array, so it is wrapped under a "models" key.
        if (kind == "models") return JSONObject().put("models", inner.getJSONArray("result"))
        return inner.getJSONObject("result")
    }

}
