package com.belmevo.app.ui.cc

object CCNewSessionDraftCardPolicy {

    /**
     * An empty id also counts as a local draft, so it still shows the card and is never retired
     * permanently.
     */
    fun isLocalDraft(sessionId: String): Boolean =
        sessionId == "new" || sessionId.isEmpty()

    /** Only a still-local draft with no blocks shows the card. */
    fun shouldShowCard(sessionId: String, blocksEmpty: Boolean): Boolean =
        isLocalDraft(sessionId) && blocksEmpty

    /** Once the session has a real id, the draft is permanently spent. */
    fun shouldRetirePermanently(sessionId: String): Boolean = !isLocalDraft(sessionId)

    /** Ids of every failed attempt, retired while the session is still a local draft. */
    fun failedAttemptIdsToRetire(
        sessionId: String,
        pending: List<Pair<String, Boolean>>,
    ): List<String> =
        if (isLocalDraft(sessionId)) pending.filter { it.second }.map { it.first } else emptyList()
}
