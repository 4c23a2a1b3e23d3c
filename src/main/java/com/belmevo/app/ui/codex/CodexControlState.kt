package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame

data class CodexControlState(
    val requests: List<CCFrame.ControlRequest> = emptyList(),
    val submittingIds: Set<String> = emptySet(),
    private val resolvedIds: List<String> = emptyList(),
    private val revision: Long = 0,
    private val requestRevisions: Map<String, Long> = emptyMap()
) {
    fun receive(request: CCFrame.ControlRequest): CodexControlState {
        // Resolved ids are ignored, so a late frame cannot bring one back.
        if (request.controlRequestId in resolvedIds) return this
        val nextRequests = requests.toMutableList()
        val index = nextRequests.indexOfFirst {
            it.controlRequestId == request.controlRequestId
        }
        // A repeated id is replaced in place and keeps its position.
        if (index < 0) nextRequests.add(request) else nextRequests[index] = request
        // With revision 4, this id is recorded at 5.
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

    fun submitting(id: String): CodexControlState = copy(
        submittingIds = submittingIds + id,
        revision = revision + 1,
        requestRevisions = requestRevisions + (id to revision + 1)
    )

    /**
     * Revision is left unchanged, so changedSince does not see a retry.
     */
    fun retryable(id: String): CodexControlState = copy(submittingIds = submittingIds - id)

    /**
     * Resolving drops the id's entry, which also counts as a change.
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
            // Only ids absent from the fetch and unchanged since beforeFetch are resolved, so
            // newer local updates survive.
            if (id !in presentIds && requestRevisions[id] == beforeFetch.requestRevisions[id]) {
                next = next.resolve(id)
            }
        }
        return next
    }
}
