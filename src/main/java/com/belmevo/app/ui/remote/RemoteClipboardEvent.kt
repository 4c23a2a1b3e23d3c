/*
 * Declares a closed set of event types, so a `when` over RemoteClipboardEvent can handle every
 * case without an else branch.
 */
package com.belmevo.app.ui.remote

/**
 * Events from the clipboard transfer to presentation.
 */
sealed interface RemoteClipboardEvent {
    data class Availability(val available: Boolean) : RemoteClipboardEvent
    data class Received(
        val uniformType: String,
        val byteCount: Int,
    ) : RemoteClipboardEvent
    data class Delivered(
        val changeId: String,
        val explicit: Boolean,
    ) : RemoteClipboardEvent
    data class PeerSkipped(
        val uniformType: String,
        val byteCount: Int,
        val reason: RemoteClipboardReason,
    ) : RemoteClipboardEvent
    /**
     * changeId is nullable, so a send failure can be reported even when no change identifier is
     * attached.
     */
    data class SendFailed(
        val changeId: String?,
        val reason: RemoteClipboardReason,
        val explicit: Boolean,
    ) : RemoteClipboardEvent
    data class ReceiveFailed(val reason: RemoteClipboardReason) : RemoteClipboardEvent
}
