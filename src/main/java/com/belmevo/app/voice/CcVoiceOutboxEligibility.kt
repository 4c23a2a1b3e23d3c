/*
 * Pure rules for a voice outbox: whether a failed request may be retried automatically, which
 * request id each engine uses, and whether a 503 status or error message means the bridge was
 * offline.
 */
package com.belmevo.app.voice

import java.util.UUID

import org.json.JSONObject

internal object CcVoiceOutboxEligibility {
    fun allowsAutomaticRetry(evidence: Boolean?): Boolean = evidence == true

    fun allowsAutomaticRetryForEngine(engine: String, evidence: Boolean?): Boolean =
        engine != "dsh" && allowsAutomaticRetry(evidence)
    fun requestIdForEngine(engine: String, intentId: String?): String =
        if (engine == "dsh") "dshvoice-${requireNotNull(intentId)}" else requestId(intentId)
    fun afterFailure(handoffStarted: Boolean, explicitSafeToRetry: Boolean?): Boolean =
        !handoffStarted || explicitSafeToRetry == true

    fun isOfflineAdmission(status: Int, reason: String?): Boolean =
        status == 503 && (reason == "bridge_offline" || reason == "bridge_not_ready")

    fun isOfflineAdmission(error: Throwable): Boolean {
        val message = error.message ?: return false
        if (!message.startsWith("HTTP 503:")) return false
        // A body that is not JSON gives a null reason, so the result is false.
        val reason = runCatching {
            JSONObject(message.substringAfter("HTTP 503:").trim()).optString("error")
        }.getOrNull()
        return isOfflineAdmission(503, reason)
    }

    fun codexUndeliveredReason(cloudQueued: Boolean, deliveryUnconfirmed: Boolean): String? = when {
        // When both flags are true, cloud queueing wins.
        cloudQueued -> "bridge_offline"
        deliveryUnconfirmed -> "delivery_unconfirmed"
        else -> null
    }

    fun requestId(intentId: String?): String =
        "ccvoice-${intentId ?: "ephemeral"}-${UUID.randomUUID()}"
}
