package com.belmevo.app.ui.cc

import com.belmevo.app.data.remote.CCBridgeOfflineException
import org.json.JSONObject

// Silence defers to ccShouldFailOnSilence; a stall or a TUI API error fails the send.
internal fun ccShouldFailPendingSend(verdict: CCSendDeliveryVerdict): Boolean = when (verdict) {
    CCSendDeliveryVerdict.Silence -> ccShouldFailOnSilence()
    CCSendDeliveryVerdict.Stalled, CCSendDeliveryVerdict.TuiApiError -> true
}

// An unconfirmed delivery or bridge receipt never permits a retry; otherwise
// the server's flag decides, defaulting to allowed.
internal fun ccPermitsDeliveryRetry(
    deliveryError: String?,
    serverAllowsRetry: Boolean?,
): Boolean =
    deliveryError !in setOf("delivery_unconfirmed", "bridge_receipt_unconfirmed") &&
        (serverAllowsRetry ?: true)

// If no handoff started, the request may retry. Once handoff started, only a
// known rejection or explicit bridge permission may reopen its bubble.
internal fun ccPermitsRetryAfterFailure(
    handoffStarted: Boolean,
    knownRejection: Boolean,
    serverAllowsRetry: Boolean?,
): Boolean = !handoffStarted || knownRejection || serverAllowsRetry == true

/** Recognises the live TUI refusal text in English or Chinese. */
internal fun ccIsLiveTuiRefusal(text: String): Boolean =
    text.contains("Quanemex will not start a second background Claude") ||
        text.contains("Quanemex \u4e5f\u4e0d\u4f1a\u5728\u540e\u53f0\u53e6\u5f00\u4e00\u4e2a Claude \u6267\u884c")

/** Picks the Chinese or English half of a bilingual " / " refusal text. */
internal fun ccLiveTuiRefusalDetail(text: String, zh: Boolean): String {
    val parts = text.split(" / ")
    if (parts.size < 2) return text
    if (zh) return parts[0].trim()
    return parts[1].substringBefore("\u6d88\u606f\u6ca1\u6709\u53d1\u51fa").trim()
}

internal const val CC_HANDSHAKE_RETRY_ATTEMPTS = 4 // bounded, linear back-off

internal fun ccHandshakeRetryMs(attempt: Int): Long = (attempt + 1) * 800L

/**
 * Classifies a POST exception as the desktop being offline: either a
 * [CCBridgeOfflineException], or an "HTTP 503:" message whose JSON body has
 * "error" set to "bridge_offline".
 */
internal fun ccIsComputerOffline(error: Throwable): Boolean {
    if (error is CCBridgeOfflineException) return true
    // Fallback: a raw 503 whose JSON body names bridge_offline.
    val m = error.message ?: return false
    if (!m.startsWith("HTTP 503:")) return false
    return runCatching {
        JSONObject(m.substringAfter("HTTP 503:")).optString("error") ==
            "bridge_offline"
    }.getOrDefault(false)
}

internal fun ccShouldRetryHandshake503(attempt: Int): Boolean =
    attempt in 0 until CC_HANDSHAKE_RETRY_ATTEMPTS - 1

/** Queued caption: visible only while queued and neither sending nor failed. */
internal fun ccShowsQueuedCaption(queued: Boolean, sending: Boolean, failed: Boolean): Boolean =
    queued && !sending && !failed

/** The sending spinner shows only while sending and not failed. */
internal fun ccShowsSendingSpinner(sending: Boolean, failed: Boolean): Boolean =
    sending && !failed

/**
 * A receipt means bridge accepted this request. The queued caption is painted
 * only when there is another unsettled user turn or an official turn is open.
 */
internal fun ccPaintsQueuedCaption(
    receiptConfirmed: Boolean,
    otherUnsettledUserTurns: Int,
    officialTurnOpen: Boolean,
): Boolean =
    receiptConfirmed && (otherUnsettledUserTurns > 0 || officialTurnOpen)

/** No observed verdict grants the phone a retry. */
internal fun ccPermitsRetryAfterObservation(verdict: CCSendDeliveryVerdict): Boolean =
    false

internal fun ccShouldFailOnSilence(): Boolean = false
