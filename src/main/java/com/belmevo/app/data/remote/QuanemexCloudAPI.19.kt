package com.belmevo.app.data.remote

import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.crypto.E2EProtectedFrame
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.ui.cc.ccPermitsDeliveryRetry
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

@Singleton
class QuanemexCloudAPI @Inject constructor(
    private val prefs: PreferencesManager,
    private val e2eKeyStore: E2EKeyStore,
) {

    // === CC Terminal ===

    // `serverSafeToRetry` is the server's own safeToRetry value, or null when
    // the response did not carry one.
    class CCSendUndeliveredException(
        val reason: String,
        val safeToRetry: Boolean = false,
        val serverSafeToRetry: Boolean? = null,
    ) : Exception(reason)

    suspend fun ccTermStart(
        sessionId: String,
        cwd: String,
        announceAsNew: Boolean,
        engine: String,
        permissionMode: String?,
        effort: String?,
        model: String?,
    ): CCTermStartResponse {
        /**
         * The resolved id is used for key preparation, the frame and sealing, so all three name
         * the same session.
         */
        val resolvedSessionId = if (sessionId == "new") java.util.UUID.randomUUID().toString().lowercase() else sessionId
        // termId is not among the sealed keys, so it stays plaintext. cwd,
        // permissionMode, effort and model are handed to `e2eSealFrame` as
        // the keys to seal.
        val termId = "phone-${java.util.UUID.randomUUID().toString().lowercase()}"
        /**
         * Key bootstrap fields are sent only for a brand-new session when E2E protection is
         * required. Existing sessions send no key material.
         */
        val prepared = if (prefs.e2eProtectionRequired && sessionId == "new") {
            e2eKeyStore.prepareAtomicCreate(client = this, engine = engine, sessionId = resolvedSessionId)
        } else null
        val start = JSONObject().apply {
            put("type", "cc_term_start")
            put("termId", termId)
            put("sessionId", resolvedSessionId)
            put("cwd", cwd)
            // The terminal always starts at 80 columns by 24 rows.
            put("cols", 80)
            put("rows", 24)
            // A "new" sessionId always announces the session as new.
            put("announceAsNew", announceAsNew || sessionId == "new")
            // Blank launch options are left out of the frame.
            if (!permissionMode.isNullOrBlank()) put("permissionMode", permissionMode)
            if (!effort.isNullOrBlank()) put("effort", effort)
            if (!model.isNullOrBlank()) put("model", model)
            prepared?.let {
                put("e2eBootstrapVersion", 1)
                put("keyEpoch", it.keyEpoch)
                put("wrappedCek", it.wrappedCek)
                put("preferredMachineId", it.machineId)
            }
        }
        /**
         * This mirrors the blank checks above, so only keys actually present in the frame are
         * named for sealing. cwd is always put, so it is always listed.
         */
        val launchMetaKeys = buildMap<String, E2EProtectedFrame.Encoding> {
            put("cwd", E2EProtectedFrame.Encoding.TEXT)
            if (!permissionMode.isNullOrBlank()) put("permissionMode", E2EProtectedFrame.Encoding.TEXT)
            if (!effort.isNullOrBlank()) put("effort", E2EProtectedFrame.Encoding.TEXT)
            if (!model.isNullOrBlank()) put("model", E2EProtectedFrame.Encoding.TEXT)
        }
        val sealed = e2eSealFrame(start, launchMetaKeys, resolvedSessionId, engine)
        val json = post("/api/v1/$engine/term/start", e2eHttpBody(sealed))
        // Prefer the sessionId the server returns; fall back to the one sent.
        return CCTermStartResponse(
            json.getString("termId"),
            json.optString("sessionId", resolvedSessionId),
        )
    }

    suspend fun ccTermInput(
        termId: String,
        sessionId: String,
        data: String,
        engine: String = "cc",
        clientRequestId: String? = null,
        // Handed to post as its callback.
        onHandoff: (() -> Unit)? = null,
    ): CCTermInputResult {
        // A caller-supplied clientRequestId is sent as the requestId;
        // otherwise a fresh one is generated.
        val requestId = clientRequestId ?: "ccterm-${java.util.UUID.randomUUID()}".lowercase()
        val path = "/api/v1/$engine/term/input"
        val json = try {
            post(
                path,
                e2eHttpBody(e2eSealFrame(JSONObject().apply {
                    put("type", "cc_term_input")
                    put("termId", termId)
                    put("sessionId", sessionId)
                    put("requestId", requestId)
                    put("data", data)
                }, mapOf("data" to E2EProtectedFrame.Encoding.TEXT), sessionId, engine)),
                onDone = onHandoff,
            )
        } catch (error: Exception) {
            // Only the "cc" engine turns an offline admission into CCBridgeOfflineException. Other
            // engines rethrow the original error.
            if (engine == "cc" && isCCOfflineAdmission(error)) throw CCBridgeOfflineException()
            throw error
        }
        // A successful response can still report `delivered:false`; that is
        // turned into CCSendUndeliveredException carrying the server's reason.
        if (json.has("delivered") && !json.optBoolean("delivered", false)) {
            val reason = json.optString("deliveryError", "delivery_failed")
            // A missing or JSON-null safeToRetry stays null, which is kept apart from an explicit
            // false.
            val serverSafeToRetry = if (json.has("safeToRetry") && !json.isNull("safeToRetry")) {
                json.getBoolean("safeToRetry")
            } else null
            // The retry decision gets the raw deliveryError, not the "delivery_failed" default
            // used as the exception reason.
            val safe = ccPermitsDeliveryRetry(json.optString("deliveryError"), serverSafeToRetry)
            throw CCSendUndeliveredException(reason, safe, serverSafeToRetry)
        }
        // A response with no "delivered" field skips the exception above and lands here, reporting
        // delivered=false.
        return CCTermInputResult(
            delivered = json.optBoolean("delivered", false),
            requestId = json.ccStr("requestId", "request_id"),
        )
    }

    suspend fun reportCCUndelivered(sessionId: String, dedupId: String, engine: String = "cc") {
        val json = JSONObject().apply {
            put("sessionId", sessionId)
            put("dedupId", dedupId)
        }
        // This body is posted as plain JSON, without e2eSealFrame or e2eHttpBody.
        post("/api/v1/$engine/report-undelivered", json)
    }

}
