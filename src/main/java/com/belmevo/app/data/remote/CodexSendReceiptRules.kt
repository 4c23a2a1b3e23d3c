/*
 * Pure helpers that turn the fields of send and interrupt receipts into outcomes. They classify a
 * send into a delivery decision, read a 404 error string for a missing session, build the send
 * field map, pick a session list during migration and spot an empty transcript slice. Two send
 * predicates reuse the unconfirmed check, so a receipt marked unconfirmed is never counted as an
 * explicit rejection.
 */
package com.belmevo.app.data.remote

import com.belmevo.app.data.model.CCSession
import org.json.JSONObject

/**
 * Matched against the "error" field of a 404 response body.
 */
internal const val CODEX_SEND_SESSION_NOT_FOUND = "session_not_found"

/**
 * Either signal alone makes the send unconfirmed.
 */
internal fun codexSendIsUnconfirmed(state: String?, deliveryError: String?): Boolean =
    state == "unconfirmed" || deliveryError == "delivery_unconfirmed"

/**
 * Expects text like "HTTP 404: {\"error\":\"session_not_found\"}", which gives true; a null
 * message, any other status or unparsable JSON gives false.
 */
internal fun codexSendSessionNotFound(message: String?): Boolean {
    val detail = message ?: return false
    if (!detail.startsWith("HTTP 404")) return false
    // If the text has no "HTTP 404:" delimiter, substringAfter returns the whole message, JSON
    // parsing fails and runCatching yields false.
    val body = detail.substringAfter("HTTP 404:").trim()
    return runCatching {
        JSONObject(body).optString("error") == CODEX_SEND_SESSION_NOT_FOUND
    }.getOrDefault(false)
}

/**
 * Null cwd or intentId leaves the key out rather than sending an empty value.
 */
internal fun codexSendFields(
    sessionId: String,
    content: String,
    cwd: String?,
    intentId: String?,
): Map<String, String> = buildMap {
    put("sessionId", sessionId)
    put("content", content)
    if (cwd != null) put("cwd", cwd)
    if (intentId != null) put("intentId", intentId)
}

/** Maps the fields of a send receipt to the resulting delivery decision. */
internal fun codexSendReceiptDecision(
    intentId: String,
    deliveredPresent: Boolean,
    delivered: Boolean,
    cloudQueued: Boolean,
    deliveryPending: Boolean,
    state: String?,
    deliveryError: String?,
    safeToRetry: Boolean,
    queued: Boolean = false,
): CodexSendReceiptDecision = when {
    // Order decides ties: queued beats everything, so queued=true with delivered=true still gives
    // BridgeQueued.
    queued -> CodexSendReceiptDecision.BridgeQueued(intentId)
    deliveredPresent && delivered -> CodexSendReceiptDecision.Delivered
    codexSendIsUnconfirmed(state, deliveryError) -> CodexSendReceiptDecision.Unconfirmed(intentId)
    // Checked after the unconfirmed test, so an unconfirmed state wins over cloudQueued; this
    // branch is always retryable.
    cloudQueued ->
        CodexSendReceiptDecision.Rejected("bridge_offline", safeToRetry = true)
    // A pending flag or an in-flight state is checked before an explicit delivered=false, so e.g.
    // state "routing" with delivered=false gives Confirming.
    deliveryPending || state in setOf("accepted", "claimed", "routing", "dispatching") ->
        CodexSendReceiptDecision.Confirming(intentId)
    // With no deliveryError the reason falls back to "delivery_failed".
    deliveredPresent && !delivered ->
        CodexSendReceiptDecision.Rejected(deliveryError ?: "delivery_failed", safeToRetry = safeToRetry)
    else -> CodexSendReceiptDecision.AcceptedLegacy
}

/**
 * Example: deliveredPresent=true, delivered=false, state "unconfirmed" gives false; unlike the
 * decision function it does not look at pending flags or in-flight states.
 */
internal fun ccSendWasExplicitlyRejected(
    cloudQueued: Boolean,
    deliveredPresent: Boolean,
    delivered: Boolean,
    state: String? = null,
    deliveryError: String? = null,
): Boolean = !cloudQueued && deliveredPresent && !delivered &&
    !codexSendIsUnconfirmed(state, deliveryError)

/**
 * A missing delivered field never counts as confirmation.
 */
internal fun ccSendWasExplicitlyConfirmed(
    deliveredPresent: Boolean,
    delivered: Boolean,
): Boolean = deliveredPresent && delivered

/**
 * Returns the receipt's explicit state if present, otherwise "interrupted" for a cancelled
 * receipt and "failed" for anything else.
 */
internal fun claudeInterruptOutcome(receipt: JSONObject): String {
    // optString returns "" for an absent key, so the empty check covers both a missing and an
    // empty state.
    val state = receipt.optString("state")
    return if (state.isNotEmpty()) state
    else if (receipt.optBoolean("cancelled")) "interrupted" else "failed"
}

/** Once migration is done only namespaced sessions count; before that, legacy ones fill an empty list. */
internal fun selectAgentSessionMigration(
    namespaced: List<CCSession>,
    legacy: List<CCSession>,
    migrationCompleted: Boolean,
): List<CCSession> =
    if (migrationCompleted) namespaced
    else namespaced.ifEmpty { legacy }

/**
 * True only when both counts are zero and at least one flag is set.
 */
internal fun transcriptSliceNotFound(
    entryCount: Int,
    total: Int,
    authenticatedFlag: Boolean,
    outerFlag: Boolean,
): Boolean = entryCount == 0 && total == 0 && (authenticatedFlag || outerFlag)
