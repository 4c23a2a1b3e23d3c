/*
 * Tracks requests in three insertion-ordered maps keyed by requestKey: pending requests, drafted
 * answers and resolutions. A request that carries a resolution moves its key from pending to
 * resolved. apply, prepareAnswer and mergeFrom do not add a pending entry for a key that is
 * already resolved. Values go in and come out through cloneRequest, cloneDraft or copy.
 */
package com.belmevo.app.ui.codex

internal class CodexRequestMap {
    private val requests: MutableMap<String, CodexRequest> = LinkedHashMap()
    private val drafts: MutableMap<String, CodexRequestDraft> = LinkedHashMap()
    private val resolved: MutableMap<String, CodexRequestResolved> = LinkedHashMap()

    /**
     * A resolved request replaces any pending entry for its key. An unresolved request is ignored
     * if its key is already resolved; otherwise it overwrites the pending entry.
     */
    fun apply(request: CodexRequest) {
        val key = requestKey(request)
        if (request.resolved != null) {
            resolved[key] = request.resolved.copy()
            requests.remove(key)
            return
        }
        if (key in resolved) return
        requests[key] = cloneRequest(request)
    }

    fun ingest(incoming: List<CodexRequest>) {
        incoming.forEach(::apply)
    }

    fun unresolvedMap(): Map<String, CodexRequest> = requests.mapValues { (_, request) -> cloneRequest(request) }

    fun getDraft(request: CodexRequest): CodexRequestDraft? = drafts[requestKey(request)]?.let { cloneDraft(it) }

    /**
     * Stores the encoded answers as the draft. The request is added as pending only when its key
     * is neither resolved nor already pending.
     */
    fun prepareAnswer(request: CodexRequest, selected: Map<String, Any>): CodexRequestDraft {
        val key = requestKey(request)
        val draft = CodexRequestDraft(answers = encodeStructuredAnswers(selected).mapValues { (_, values) -> values.toList() })
        drafts[key] = cloneDraft(draft)
        if (key !in resolved && key !in requests) requests[key] = cloneRequest(request)
        return cloneDraft(draft)
    }

    fun isEmpty(): Boolean = requests.isEmpty() && drafts.isEmpty() && resolved.isEmpty()

    fun clear() {
        requests.clear()
        drafts.clear()
        resolved.clear()
    }

    fun clone(): CodexRequestMap = CodexRequestMap().also { it.replaceFrom(this) }

    fun replaceFrom(other: CodexRequestMap) {
        clear()
        other.requests.forEach { (key, request) -> requests[key] = cloneRequest(request) }
        other.drafts.forEach { (key, draft) -> drafts[key] = cloneDraft(draft) }
        other.resolved.forEach { (key, value) -> resolved[key] = value.copy() }
    }

    /**
     * Unlike replaceFrom, this keeps the existing entries. The other map's drafts and resolutions
     * overwrite matching keys, and each resolution removes the pending entry for its key.
     */
    fun mergeFrom(other: CodexRequestMap) {
        other.requests.values.forEach { apply(it) }
        other.drafts.forEach { (key, draft) -> drafts[key] = cloneDraft(draft) }
        other.resolved.forEach { (key, value) ->
            resolved[key] = value.copy()
            requests.remove(key)
        }
    }
}
