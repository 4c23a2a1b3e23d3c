package com.belmevo.app.ui.cc

/**
 * Why a send failed, identified by its [raw] value.
 */
enum class CCOutboxFailureReason(val raw: String) {
    /**
     * Changing a raw string changes which values fromRaw accepts.
     */
    AttachmentTooLarge("attachmentTooLarge"),
    AttachmentUnsupported("attachmentUnsupported"),
    NotAuthorized("notAuthorized"),
    KeyUnavailable("keyUnavailable"),
    AttachmentUploadFailed("attachmentUploadFailed"),
    AttachmentMissing("attachmentMissing"),
    SessionNotReady("sessionNotReady"),
    NotDelivered("notDelivered"),
    ComputerOffline("computerOffline");

    /** Retry is allowed for every reason except [AttachmentMissing]. */
    val retryAllowed: Boolean get() = this != AttachmentMissing

    companion object {
        /**
         * Matches the exact, case-sensitive raw value; null or unrecognised strings give null
         * instead of throwing.
         */
        fun fromRaw(raw: String?): CCOutboxFailureReason? = entries.firstOrNull { it.raw == raw }
    }
}
