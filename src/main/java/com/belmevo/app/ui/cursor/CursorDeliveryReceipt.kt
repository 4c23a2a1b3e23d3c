/*
 * Holds the delivery status of one send intent and derives retryability and outcome from its state
 * and codes. merge reconciles successive status reports: it checks timestamps through isOlderThan,
 * then intent, session and device identity, then state progression, before an incoming receipt may
 * replace the current one. toJson and fromJson carry the fields through org.json.
 */
package com.belmevo.app.ui.cursor

import java.time.Instant
import org.json.JSONException
import org.json.JSONObject

data class CursorDeliveryReceipt(
    val intentId: String,
    val sessionId: String,
    val sourceDeviceId: String,
    val state: String,
    val canonicalSessionId: String? = null,
    val safeToRetry: Boolean = false,
    val failureCode: String? = null,
    val code: String? = null,
    val error: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Retry is offered only when the failure happened before handoff and the report also marks it
     * safe.
     */
    val canRetry: Boolean
        get() = state == "failedBeforeHandoff" && safeToRetry

    /** First of [code] / [failureCode] that counts as a CLI refusal for this state. */
    val refusalCode: String?
        get() {
            // code is tried before failureCode; with code null and failureCode set, only
            // failureCode is checked.
            listOfNotNull(code, failureCode).forEach { candidate ->
                if (CursorSendDeliveryPolicy.isCliRefusal(state, candidate)) return candidate
            }
            return null
        }

    val outcome: CursorSendDeliveryPolicy.Outcome
        get() = CursorSendDeliveryPolicy.outcome(state, refusalCode)

    fun isOlderThan(other: CursorDeliveryReceipt): Boolean {
        // A missing or unparseable ISO-8601 timestamp on either side yields false, so an undated
        // receipt is never treated as older.
        val mine = updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        val theirs = other.updatedAt?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return false
        return mine.isBefore(theirs)
    }

    fun merge(incoming: CursorDeliveryReceipt): CursorDeliveryReceipt {
        if (incoming.isOlderThan(this)) return this
        // Reports for another intent, session or source device are ignored; an empty local
        // sourceDeviceId accepts any device.
        if (
            intentId != incoming.intentId ||
            sessionId != incoming.sessionId ||
            (sourceDeviceId.isNotEmpty() && incoming.sourceDeviceId != sourceDeviceId)
        ) {
            return this
        }
        // Conflicting canonical session ids also keep this; a null on either side does not block
        // the merge.
        canonicalSessionId?.let { canonical ->
            incoming.canonicalSessionId?.let { incomingCanonical ->
                if (canonical != incomingCanonical) return this
            }
        }
        // completed is final, so nothing replaces it.
        if (state == "completed") return this
        // From an accepted state only accepted or completed may follow, so acceptedByDesktop
        // followed by failedBeforeHandoff keeps this.
        if (
            state in setOf(
                "acceptedByACP",
                "acceptedByDesktop",
            ) &&
            incoming.state !in setOf(
                "acceptedByACP",
                "acceptedByDesktop",
                "completed",
            )
        ) {
            return this
        }
        // The incoming receipt wins but inherits canonicalSessionId and updatedAt from this when
        // it lacks them.
        return incoming.copy(
            canonicalSessionId = incoming.canonicalSessionId ?: canonicalSessionId,
            updatedAt = incoming.updatedAt ?: updatedAt,
        )
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject =
        JSONObject().apply {
            put("intentId", intentId)
            put("sessionId", sessionId)
            put("sourceDeviceId", sourceDeviceId)
            put("state", state)
            // org.json drops a key whose value is null, so absent optional fields are left out of
            // the object.
            put("canonicalSessionId", canonicalSessionId)
            put("safeToRetry", safeToRetry)
            put("failureCode", failureCode)
            put("code", code)
            put("error", error)
            put("updatedAt", updatedAt)
        }

    companion object {
        /**
         * intentId, sessionId and state are required, and getString throws JSONException when one
         * is absent; a missing sourceDeviceId becomes empty and safeToRetry defaults to false.
         */
        fun fromJson(json: JSONObject): CursorDeliveryReceipt =
            CursorDeliveryReceipt(
                intentId = json.getString("intentId"),
                sessionId = json.getString("sessionId"),
                sourceDeviceId = json.optString("sourceDeviceId"),
                state = json.getString("state"),
                canonicalSessionId = json.stringOrNull("canonicalSessionId"),
                safeToRetry = json.optBoolean("safeToRetry", false),
                failureCode = json.stringOrNull("failureCode"),
                code = json.stringOrNull("code"),
                error = json.stringOrNull("error"),
                updatedAt = json.stringOrNull("updatedAt"),
            )
    }
}
