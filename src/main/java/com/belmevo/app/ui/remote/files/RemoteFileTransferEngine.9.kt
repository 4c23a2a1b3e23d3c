package com.belmevo.app.ui.remote.files

class RemoteFileTransferEngine(
) : RemoteFileEndpoint {

    /** Result of a send attempt. */
    enum class SendOutcome { Sent, LinkLost }

    /** Outcome of waiting for the remote side's answer. */
    private sealed interface Reply {
        data class Accepted(val offset: Long) : Reply
        data class Done(val savedName: String) : Reply
        /**
         * Rejected and Failed both carry a failure reason but stay separate cases.
         */
        data class Rejected(val reason: RemoteFileFailure) : Reply
        data class Failed(val reason: RemoteFileFailure) : Reply
        /**
         * These three carry no data, so each is one shared object compared by identity.
         */
        data object Cancelled : Reply
        data object Timeout : Reply
        data object LinkLost : Reply
    }

}
