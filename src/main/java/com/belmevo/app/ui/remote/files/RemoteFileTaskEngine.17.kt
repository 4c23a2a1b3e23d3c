package com.belmevo.app.ui.remote.files

import kotlinx.coroutines.CompletableDeferred

class RemoteFileTaskEngine : RemoteFileEndpoint {

    /** Tracks a pending [Reply] and the deadline by which it is expected. */
    private class Waiter(val reply: CompletableDeferred<Reply>, val timeoutMillis: Long) {
        /**
         * Fixed at construction; for example, created at 1000 ms with a 5000 ms timeout, it falls
         * due at 6000 ms. It is a var, so it can be moved later.
         */
        var deadline: Long = nowMillis() + timeoutMillis
    }

    /** Result of preparing an incoming record: accepted, rejected with a reason, or skipped. */
    private sealed interface Prepared {
        /**
         * Not a data class, so two Accepted values compare by identity even when they wrap the
         * same record.
         */
        class Accepted(val record: Incoming) : Prepared
        data class Rejected(val reason: RemoteFileFailure) : Prepared
        data object Skipped : Prepared
    }

    /** A reply delivered to a [Waiter]. */
    private sealed interface Reply {
        data class Accepted(val offset: Long) : Reply
        data object Skipped : Reply
        data object Cancelled : Reply
        data class Rejected(val reason: RemoteFileFailure) : Reply
        data class Failed(val reason: RemoteFileFailure) : Reply
        data class Done(
            val savedName: String,
            val localUri: String? = null,
        ) : Reply

        data class PutReply(val put: RemoteFilePut) : Reply
        data object Paused : Reply
        data object LinkLost : Reply
        data object Timeout : Reply
    }

    /** Result of a send: either it was sent or the link was lost. */
    private enum class SendOutcome { Sent, LinkLost }

    /**
     * Outcome of a streamed send. Distinguishes a peer failure ([Failed]) from a link drop
     * ([Interrupted]).
     */
    private sealed interface StreamOutcome {
        /**
         * Wraps any Reply, so a stream can end on the peer's own answer rather than on Sent.
         */
        data class Answered(val reply: Reply) : StreamOutcome
        data object Sent : StreamOutcome
        data class Failed(val reason: RemoteFileFailure) : StreamOutcome
        data object Interrupted : StreamOutcome
    }
}
