/*
 * Turns clipboard events into user-facing notices with localized text. forEvent chooses a notice
 * or null for each event, staying silent when the system already confirms a copy, for sends that
 * are not explicit, and for availability changes; endsExplicitSend reports whether an event closes
 * an explicit send.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.util.L10n

enum class RemoteClipboardNotice {
    Received,
    PeerTooLarge,
    Sending,
    Delivered,
    SendFailed,
    TooLarge,
    Empty,
    ReceiveFailed;

    // Looked up on each access so the current localization is used.
    val text: String
        get() = when (this) {
            Received -> L10n.remoteClipboardReceived
            PeerTooLarge -> L10n.remoteClipboardPeerTooLarge
            Sending -> L10n.remoteClipboardSending
            Delivered -> L10n.remoteClipboardDelivered
            SendFailed -> L10n.remoteClipboardSendFailed
            TooLarge -> L10n.remoteClipboardTooLarge
            Empty -> L10n.remoteClipboardEmpty
            ReceiveFailed -> L10n.remoteClipboardReceiveFailed
        }

    companion object {
        /**
         * Example: ReceiveFailed with reason tooLarge yields PeerTooLarge and any other reason
         * yields ReceiveFailed, while PeerSkipped yields PeerTooLarge only for tooLarge and null
         * otherwise.
         */
        fun forEvent(event: RemoteClipboardEvent, systemConfirmsCopy: Boolean): RemoteClipboardNotice? = when (event) {
            is RemoteClipboardEvent.Received ->
                Received.takeUnless { systemConfirmsCopy }
            is RemoteClipboardEvent.ReceiveFailed ->
                if (event.reason == RemoteClipboardReason.tooLarge) PeerTooLarge else ReceiveFailed
            is RemoteClipboardEvent.PeerSkipped ->
                PeerTooLarge.takeIf { event.reason == RemoteClipboardReason.tooLarge }
            is RemoteClipboardEvent.Delivered ->
                Delivered.takeIf { event.explicit }
            is RemoteClipboardEvent.SendFailed ->
                if (!event.explicit) null
                else if (event.reason == RemoteClipboardReason.tooLarge) TooLarge
                else SendFailed
            is RemoteClipboardEvent.Availability -> null
        }

        /**
         * Only Delivered and SendFailed events whose explicit flag is set return true; every other
         * event returns false.
         */
        fun endsExplicitSend(event: RemoteClipboardEvent): Boolean = when (event) {
            is RemoteClipboardEvent.Delivered -> event.explicit
            is RemoteClipboardEvent.SendFailed -> event.explicit
            else -> false
        }
    }
}
