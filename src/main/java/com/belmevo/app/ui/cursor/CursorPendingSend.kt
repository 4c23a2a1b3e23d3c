/*
 * Models one message the user has queued for sending, which is persisted as JSON and reconciled
 * with other stored copies of itself. Derived properties combine the delivery fields (sealed body,
 * submitted flag, server receipt, local failure and wait flags) to answer readiness, retry mode,
 * failure reason and confirmation questions. mergePersisted decides field by field which copy wins
 * when two records of one intent meet. toJson and fromJson round-trip the record through org.json.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONArray
import org.json.JSONObject

/**
 * Treats a missing key, a JSON null and a blank string all as null. Any other value is read
 * through optString.
 */
fun JSONObject.stringOrNull(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotBlank() } else null

/**
 * Reconciles this local copy with another stored copy of the same intent. At equal resetCount,
 * incoming is the base, so any field not set below, such as text, localFailure or hidden, comes
 * from incoming.
 */
fun CursorPendingSend.mergePersisted(incoming: CursorPendingSend): CursorPendingSend {
    // A newer reset generation wins, keeping only how this row was created.
    if (incoming.resetCount > resetCount) {
        return incoming.copy(create = create, originPaperId = originPaperId)
    }
    // An older reset generation only contributes its hidden flag.
    if (incoming.resetCount < resetCount) {
        return copy(hidden = hidden || incoming.hidden)
    }
    // Once a body is sealed or submitted locally, its target and attachments must not change.
    // bindingStarted means this copy no longer waits for binding while incoming still does. In
    // that case the local session, capability revision and binding flag are kept.
    val sealed = sealedBody != null || submitted
    val bindingStarted = !waitingForBinding && incoming.waitingForBinding
    val keepLocal = sealed || bindingStarted
    // paperId stays local only when it already equals the local receipt's canonical session id. An
    // unsealed copy's attachments are the union of both sides by id, local entries first. Example:
    // local [a, b] and incoming [b, c] give [a, b, c]. preparingAttachments stays true only while
    // both sides say so. deliveryAttempt follows the local copy once it has a sealed body, and
    // sourceDeviceId comes from incoming only when the local one is blank.
    return incoming.copy(
        paperId = if (paperId == receipt?.canonicalSessionId) paperId else incoming.paperId,
        sessionId = if (keepLocal) sessionId else incoming.sessionId,
        capabilityRevision = if (keepLocal) capabilityRevision else incoming.capabilityRevision,
        create = create,
        attachments = if (sealed) attachments else (attachments + incoming.attachments).distinctBy { it.id },
        sealedBody = sealedBody ?: incoming.sealedBody,
        submitted = submitted || incoming.submitted,
        receipt = incoming.receipt?.let { receipt?.merge(it) ?: it } ?: receipt,
        waitingForBinding = if (keepLocal) waitingForBinding else incoming.waitingForBinding,
        sourceDeviceId = sourceDeviceId.ifBlank { incoming.sourceDeviceId },
        preparingAttachments = preparingAttachments && incoming.preparingAttachments,
        originPaperId = originPaperId,
        deliveryAttempt = if (sealedBody != null) deliveryAttempt else incoming.deliveryAttempt,
    )
}

/**
 * originPaperId defaults to paperId, so a record keeps the paper it was first created for after
 * paperId is rebound. resetCount orders generations for mergePersisted.
 */
data class CursorPendingSend(
    val intentId: String,
    val paperId: String,
    val sessionId: String,
    val workspace: String,
    val text: String,
    val model: String?,
    val capabilityRevision: String,
    val create: Boolean,
    val attachments: List<CursorPendingFile> = emptyList(),
    val sealedBody: String? = null,
    val submitted: Boolean = false,
    val receipt: CursorDeliveryReceipt? = null,
    val localFailure: String? = null,
    val waitingForBinding: Boolean = false,
    val lastCheckedAt: Long? = null,
    val hidden: Boolean = false,
    val voiceRecordingId: String? = null,
    val sourceDeviceId: String = "",
    val preparingAttachments: Boolean = false,
    val originPaperId: String = paperId,
    val deliveryAttempt: String? = null,
    val waitingSince: Long? = null,
    val resetCount: Int = 0,
    val sentAt: Long? = null
) {
    /**
     * reduceContent gives a user block echoed with this intent the same id, so the overlay row and
     * the server row meet on one id.
     */
    val localId: String
        get() = "local:$intentId"

    /**
     * On a provisional paper this is the receipt's canonical session id once known, otherwise the
     * paper id as it stands.
     */
    val voicePaperId: String
        get() = if (CursorNewSessionAdoptPolicy.isProvisional(paperId)) {
            receipt?.canonicalSessionId ?: paperId
        } else {
            paperId
        }

    val canRetry: Boolean
        get() = CursorRetryPolicy.canRetry(this)

    /** The CLI returned a refusal code for this envelope. */
    val refusedByCli: Boolean
        get() = receipt?.refusalCode != null

    /** How this intent may be retried. */
    val retryMode: CursorSendDeliveryPolicy.Retry
        get() = when {
            // The branches are checked in order. A replayable intent always gets REPLAY, even if
            // it was refused. A refusal leads to RESEND_AS_NEW only once attachments are no longer
            // being prepared.
            canRetry -> CursorSendDeliveryPolicy.Retry.REPLAY
            refusedByCli && !preparingAttachments -> CursorSendDeliveryPolicy.Retry.RESEND_AS_NEW
            else -> CursorSendDeliveryPolicy.Retry.NONE
        }

    val receiptSettled: Boolean
        get() = CursorSendDeliveryPolicy.isTerminal(receipt?.state)

    /**
     * A receipt reason counts only when the receipt state is failedBeforeHandoff, preferring
     * failureCode, then code, then error. Otherwise the local failure is used, but only while the
     * intent is not submitted.
     */
    val failureReason: String?
        get() = receipt?.takeIf { it.state == "failedBeforeHandoff" }?.let { it.failureCode ?: it.code ?: it.error }
            ?: localFailure.takeIf { !submitted }

    /**
     * True only when nothing blocks the send: no attachment preparation, no binding wait and no
     * local failure, including the network-wait value.
     */
    val readyToSubmit: Boolean
        get() = !preparingAttachments && !waitingForBinding && localFailure == null

    /**
     * The network wait is stored as a localFailure value, so it also keeps readyToSubmit false.
     */
    val waitingForNetwork: Boolean
        get() = !submitted && localFailure == "cursor_waiting_for_network"

    /**
     * A missing receipt or receipt state also counts as confirming, because null is not in the
     * set.
     */
    val confirming: Boolean
        get() = submitted && receipt?.state !in setOf("completed", "failedBeforeHandoff", "acceptedByACP", "acceptedByDesktop")

    /**
     * Under org.json, put with a null value removes the key, so null fields are left out of the
     * output instead of being written as JSON null.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("intentId", intentId)
        put("paperId", paperId)
        put("sessionId", sessionId)
        put("workspace", workspace)
        put("text", text)
        put("model", model)
        put("capabilityRevision", capabilityRevision)
        put("create", create)
        put("attachments", JSONArray(attachments.map { it.toJson() }))
        put("sealedBody", sealedBody)
        put("submitted", submitted)
        put("receipt", receipt?.toJson())
        put("localFailure", localFailure)
        put("waitingForBinding", waitingForBinding)
        put("sentAt", sentAt)
        put("lastCheckedAt", lastCheckedAt)
        put("hidden", hidden)
        put("voiceRecordingId", voiceRecordingId)
        put("sourceDeviceId", sourceDeviceId)
        put("preparingAttachments", preparingAttachments)
        put("originPaperId", originPaperId)
        put("deliveryAttempt", deliveryAttempt)
        put("waitingSince", waitingSince)
        put("resetCount", resetCount)
    }

    companion object {
        /**
         * Only intentId, paperId and sessionId are required, and getString throws JSONException if
         * one is missing. Every other field falls back to its default. A record without
         * originPaperId takes paperId, matching the constructor default.
         */
        fun fromJson(json: JSONObject): CursorPendingSend {
            val attachments = json.optJSONArray("attachments")?.let { array ->
                buildList {
                    // An attachment that lacks any of its keys makes the whole record fail to
                    // parse.
                    for (i in 0 until array.length()) add(CursorPendingFile.fromJson(array.getJSONObject(i)))
                }
            } ?: emptyList()
            // lastCheckedAt relies on toJson leaving out null keys. A sentAt that is absent, zero
            // or negative reads as null, because optLong defaults to 0.
            return CursorPendingSend(
                intentId = json.getString("intentId"),
                paperId = json.getString("paperId"),
                sessionId = json.getString("sessionId"),
                workspace = json.optString("workspace"),
                text = json.optString("text"),
                model = json.stringOrNull("model"),
                capabilityRevision = json.optString("capabilityRevision"),
                create = json.optBoolean("create"),
                attachments = attachments,
                sealedBody = json.stringOrNull("sealedBody"),
                submitted = json.optBoolean("submitted"),
                receipt = json.optJSONObject("receipt")?.let(CursorDeliveryReceipt::fromJson),
                localFailure = json.stringOrNull("localFailure"),
                waitingForBinding = json.optBoolean("waitingForBinding"),
                lastCheckedAt = if (json.has("lastCheckedAt")) json.optLong("lastCheckedAt") else null,
                hidden = json.optBoolean("hidden"),
                voiceRecordingId = json.stringOrNull("voiceRecordingId"),
                sourceDeviceId = json.optString("sourceDeviceId"),
                preparingAttachments = json.optBoolean("preparingAttachments"),
                originPaperId = json.stringOrNull("originPaperId") ?: json.getString("paperId"),
                deliveryAttempt = json.stringOrNull("deliveryAttempt"),
                waitingSince = if (json.has("waitingSince") && !json.isNull("waitingSince")) json.optLong("waitingSince") else null,
                resetCount = json.optInt("resetCount", 0),
                sentAt = json.optLong("sentAt").takeIf { it > 0 }
            )
        }
    }
}

/**
 * Both top-level forms would otherwise share one JVM signature with the extension function of the
 * same name.
 */
@JvmName("stringOrNullOf")
fun stringOrNull(json: JSONObject, key: String): String? = json.stringOrNull(key)

@JvmName("mergePersistedOf")
fun mergePersisted(current: CursorPendingSend, incoming: CursorPendingSend): CursorPendingSend = current.mergePersisted(incoming)
