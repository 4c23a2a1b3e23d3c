package com.belmevo.app.ui.grok

/**
 * Cold-launch session-restore policy: restore the last opened real Grok
 * session; a blank / `"new"` marker is not a persistable session id.
 */
object GrokLastSessionRestorePolicy {

    /** Persisted snapshot of the last opened real session. */
    data class Snapshot(
        val sessionId: String,
        val cwd: String = "",
        val title: String = "",
    )

    /**
     * A value is persistable iff it is a real (non-blank, non-"new") id;
     * anything else persists nothing.
     */
    fun persistable(sessionId: String, cwd: String = "", title: String = ""): Snapshot? {
        /**
         * The id is kept untrimmed. Only exact lowercase "new" is rejected, so "New" or " new"
         * passes.
         */
        val id = sessionId.takeUnless { it.isBlank() || it == "new" } ?: return null
        return Snapshot(id, cwd, title)
    }

    /** Re-validates a stored snapshot; invalid or missing snapshots restore nothing. */
    fun restore(snapshot: Snapshot?): Snapshot? {
        if (snapshot == null) return null
        // Running the same rule as saving keeps the two in step; cwd and title pass through
        // unchecked.
        return persistable(snapshot.sessionId, snapshot.cwd, snapshot.title)
    }

    /**
     * The default opened session: the last opened session if it is
     * persistable and still among [sessionIds]; otherwise null.
     */
    fun defaultSessionId(
        lastSessionId: String?,
        sessionIds: List<String>,
    ): String? {
        if (lastSessionId == null) return null
        val last = persistable(lastSessionId) ?: return null
        // A valid id that is no longer listed yields null, not some other session.
        return last.sessionId.takeIf { it in sessionIds }
    }

    /** Whether the network session list may replace the cached one: only when the fetch didn't fail. */
    fun adoptNetworkSessions(cachedCount: Int, networkCount: Int, failed: Boolean): Boolean =
        !failed
}
