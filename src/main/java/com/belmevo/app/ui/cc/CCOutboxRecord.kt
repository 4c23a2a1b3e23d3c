package com.belmevo.app.ui.cc

/**
 * A queued send persisted across restarts. On restore, failureReason is checked before
 * dispatchedAtMs and waitingSinceMs, so a failed record stays failed even if it was also
 * dispatched.
 */
data class CCOutboxRecord(
    val id: String,
    val sessionId: String,
    val cwd: String,
    val blockId: String,
    val content: String,
    val displayContent: String,
    val attachments: List<CCOutboxAttachment>,
    val createdAtMs: Long,
    val dispatchedAtMs: Long? = null,
    val failureReason: String? = null,
    /** Epoch ms when queued waiting for the computer; persisted so a restart
     *  can distinguish "still waiting" from "a normal send killed by restart". */
    val waitingSinceMs: Long? = null,
    /** Target computer, bound at enqueue. Records that were never bound
     *  remain eligible for the compose draft. */
    val computerId: String? = null
) {
    /**
     * Whether the compose draft for [cwd] on [computerId] owns this record.
     * A record bound to a computer belongs only to that computer's draft; a
     * record without a computer belongs to any draft in the same cwd.
     */
    fun ownedByDraft(cwd: String, computerId: String?): Boolean =
        this.cwd == cwd && (this.computerId == null || this.computerId == computerId)
}
