/*
 * Tracks pending control requests as an immutable state: every transition returns a copy, and most
 * of them advance a shared revision counter. Each request id is stamped with the revision at which
 * it last changed. A caller snapshots the state before fetching the server's list and passes that
 * snapshot to reconcileMissing, so requests touched during the fetch survive. The top-level
 * helpers read the codexControl payload inside a request's inputJson to spot agent-message
 * questions and build answers. Two more helpers sort failed responses by HTTP status and JSON
 * error code into inactive or retryable.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCQuestion
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ids in resolvedIds are refused by receive. requestRevisions is removed for resolved ids, so an
 * absent entry reads as null when compared.
 */
data class CodexControlState(
    val requests: List<CCFrame.ControlRequest> = emptyList(),
    val submittingIds: Set<String> = emptySet(),
    private val resolvedIds: List<String> = emptyList(),
    private val revision: Long = 0,
    private val requestRevisions: Map<String, Long> = emptyMap()
) {
    fun receive(request: CCFrame.ControlRequest): CodexControlState {
        // A request already resolved is ignored, so a late redelivery cannot bring it back.
        // Otherwise it replaces the entry with the same id in place or is appended. Example: at
        // revision 4, receiving "a" gives revision 5 and requestRevisions["a"] = 5.
        if (request.controlRequestId in resolvedIds) return this
        val nextRequests = requests.toMutableList()
        val index = nextRequests.indexOfFirst {
            it.controlRequestId == request.controlRequestId
        }
        if (index < 0) nextRequests.add(request) else nextRequests[index] = request
        return copy(
            requests = nextRequests,
            revision = revision + 1,
            requestRevisions = requestRevisions + (request.controlRequestId to revision + 1)
        )
    }

    // Only the most recent 256 resolved ids are remembered.
    fun resolve(id: String): CodexControlState = copy(
        requests = requests.filterNot { it.controlRequestId == id },
        submittingIds = submittingIds - id,
        resolvedIds = (resolvedIds.filterNot { it == id } + id).takeLast(256),
        revision = revision + 1,
        requestRevisions = requestRevisions - id
    )

    /**
     * Bumping the id's revision here keeps a fetch that started before the submit from resolving
     * it through reconcileMissing.
     */
    fun submitting(id: String): CodexControlState = copy(
        submittingIds = submittingIds + id,
        revision = revision + 1,
        requestRevisions = requestRevisions + (id to revision + 1)
    )

    /**
     * Only clears the in-flight mark, with no revision bump, so changedSince and reconcileMissing
     * do not count it as a change.
     */
    fun retryable(id: String): CodexControlState = copy(submittingIds = submittingIds - id)

    /**
     * An id absent from both states compares null to null and reports no change.
     */
    fun changedSince(id: String, beforeFetch: CodexControlState): Boolean =
        requestRevisions[id] != beforeFetch.requestRevisions[id]

    fun reconcileMissing(
        presentIds: Set<String>,
        beforeFetch: CodexControlState
    ): CodexControlState {
        var next = this
        requests.forEach { request ->
            val id = request.controlRequestId
            // A request is dropped only if the fetch lacked it and its revision matches the
            // snapshot. Example: "a" is at 5 in beforeFetch, then is received again at 6, and the
            // fetch omits it, so it is kept. A request first received after the snapshot compares
            // a value to null and is also kept.
            if (id !in presentIds && requestRevisions[id] == beforeFetch.requestRevisions[id]) {
                // The loop walks this.requests, while each resolve is applied to the accumulated
                // copy.
                next = next.resolve(id)
            }
        }
        return next
    }
}

/**
 * Unparsable inputJson yields false rather than throwing. All three conditions must hold: the
 * method, asyncSource "agentMessage" and a non-blank asyncMessageId.
 */
fun CCFrame.ControlRequest.isCodexMessageQuestion(): Boolean {
    val managed = runCatching {
        JSONObject(inputJson).optJSONObject("codexControl")
    }.getOrNull() ?: return false
    val params = managed.optJSONObject("params") ?: return false
    return managed.optString("method") == "item/tool/requestUserInput" &&
        params.optString("asyncSource") == "agentMessage" &&
        params.optString("asyncMessageId").isNotBlank()
}

/**
 * A blank or missing protocolId falls back to the question text, matching the second lookup in
 * codexQuestionResponse.
 */
val CCQuestion.codexAnswerKey: String
    get() = protocolId?.takeIf { it.isNotBlank() } ?: question

fun codexQuestionResponse(
    input: JSONObject,
    answers: Map<String, List<String>>,
): JSONObject {
    // A missing codexControl, params or questions path gives an empty array, so the result is
    // {"answers":{}}.
    val questions = input.optJSONObject("codexControl")
        ?.optJSONObject("params")
        ?.optJSONArray("questions")
        ?: JSONArray()
    val payload = JSONObject()
    for (index in 0 until questions.length()) {
        val question = questions.optJSONObject(index) ?: continue
        val id = question.optString("id", "").takeIf(String::isNotBlank) ?: continue
        // Questions without an id, or with no answer under either key, are skipped. Example:
        // {id:"q1", question:"Color?"} with answers {"Color?":["red"]} gives
        // {"answers":{"q1":{"answers":["red"]}}}.
        val values = answers[id] ?: answers[question.optString("question", "")] ?: continue
        payload.put(id, JSONObject().put("answers", JSONArray(values)))
    }
    return JSONObject().put("answers", payload)
}

fun CCFrame.ControlRequest.codexQuestionTurnId(): String? =
    runCatching {
        // A parse failure, missing path or blank turnId all yield null.
        JSONObject(inputJson)
            .optJSONObject("codexControl")
            ?.optJSONObject("params")
            ?.optString("turnId")
            ?.takeIf(String::isNotBlank)
    }.getOrNull()

fun CCFrame.ControlRequest.canAnswerCodexQuestion(state: CodexObservationLifecycle): Boolean {
    if (!isCodexMessageQuestion()) return true
    // A question raised from an agent message can only be answered once its turn id is known.
    return codexQuestionTurnId() != null
}

fun isInactiveCodexControlResponse(error: Throwable): Boolean {
    if (error is IOException) return false
    // Only messages shaped "HTTP 404: <json>" or "HTTP 409: <json>" qualify; DOT_MATCHES_ALL lets
    // the body span lines. An IOException, any other status or a non-JSON body returns false.
    val match = Regex("^HTTP (404|409): (.*)$", RegexOption.DOT_MATCHES_ALL)
        .matchEntire(error.message.orEmpty()) ?: return false
    val body = runCatching { JSONObject(match.groupValues[2]) }.getOrNull() ?: return false
    val code = body.opt("error") as? String
    return if (match.groupValues[1] == "404") {
        code == "control_request_not_found"
    } else {
        // A 409 counts as inactive either through a listed error code or through a terminal
        // status. Example: "HTTP 409: {\"status\":\"answered\"}" has no error code, so it is
        // inactive.
        code in setOf(
            "control_request_answered",
            "control_request_denied", "control_request_expired", "control_request_stale",
            "control_request_cancelled", "control_request_closed", "stale_route",
        ) || ((code == null || code == "receipt_timeout") &&
            body.opt("status") in setOf("answered", "denied", "cancelled", "expired", "stale"))
    }
}

fun isRetryableCodexControlResponse(error: Throwable): Boolean {
    if (error is IOException) return false
    // The same message format applies: 422 must carry control_response_rejected and 503 must carry
    // bridge_offline; everything else is false.
    val match = Regex("^HTTP (422|503): (.*)$", RegexOption.DOT_MATCHES_ALL)
        .matchEntire(error.message.orEmpty()) ?: return false
    val body = runCatching { JSONObject(match.groupValues[2]) }.getOrNull() ?: return false
    return when (match.groupValues[1]) {
        "422" -> body.opt("error") == "control_response_rejected"
        "503" -> body.opt("error") == "bridge_offline"
        else -> false
    }
}
