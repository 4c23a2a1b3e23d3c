/*
 * Chooses the status overlay for an agent image and whether tapping it retries. It also tells
 * whether a media change still points at the same image, by comparing ids.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.CCMedia

object AgentImageFramePolicy {
    const val COMPACT_MIN_WIDTH_DP = 180
    const val COMPACT_MAX_WIDTH_DP = 300
    const val COMPACT_MIN_HEIGHT_DP = 64

    /**
     * The branches are checked in order, so expiry outranks failure and failure outranks decoding.
     * For example, expired=true with decoded=true gives Expired, while decoded alone gives null.
     */
    fun status(
        hasAddress: Boolean,
        decoded: Boolean,
        failed: Boolean,
        expired: Boolean = false,
        recoveryExhausted: Boolean = false,
    ): AgentImageStatus? = when {
        expired -> AgentImageStatus.Expired
        failed -> AgentImageStatus.Failed
        decoded -> null
        !hasAddress && recoveryExhausted -> AgentImageStatus.Failed
        !hasAddress -> AgentImageStatus.Pending
        else -> AgentImageStatus.Loading
    }

    /**
     * Failed always retries on tap; Pending retries only when recovery is not bounded.
     */
    fun tapRetries(status: AgentImageStatus?, boundedRecovery: Boolean = false): Boolean =
        status == AgentImageStatus.Failed ||
            (status == AgentImageStatus.Pending && !boundedRecovery)

    /**
     * Uses a non-blank mediaId first, then a non-blank ref, otherwise null.
     */
    fun identity(media: CCMedia?): String? = media?.mediaId?.takeIf { it.isNotBlank() }
        ?: media?.ref?.takeIf { it.isNotBlank() }

    // True when both refer to the same media by id or ref.
    fun keepsPainted(previous: CCMedia?, next: CCMedia?): Boolean =
        identity(previous)?.let { previousIdentity ->
            identity(next) == previousIdentity
        } == true
}
