/*
 * Models the events as one sealed set of cases so callers can handle them with an exhaustive
 * `when`. Each typed case wraps one generated payload class in its `value` field. The two unknown
 * cases keep the event's kind string and raw JSON object instead. Text is turned into a case only
 * through `decode`.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonObject

sealed interface FastClawEvent {
    data class TurnQueued(val value: FastClawEventTurnQueued) : FastClawEvent

    data class TurnRetryAccepted(val value: FastClawEventTurnRetryAccepted) : FastClawEvent

    data class TurnAccepted(val value: FastClawEventTurnAccepted) : FastClawEvent

    data class TurnStarted(val value: FastClawEventTurnStarted) : FastClawEvent

    data class TurnThinking(val value: FastClawEventTurnThinking) : FastClawEvent

    data class ToolRequested(val value: FastClawEventToolRequested) : FastClawEvent

    data class ToolCompleted(val value: FastClawEventToolCompleted) : FastClawEvent

    data class DraftCheckpoint(val value: FastClawEventDraftCheckpoint) : FastClawEvent

    data class UsageCommitted(val value: FastClawEventUsageCommitted) : FastClawEvent

    data class TurnFinished(val value: FastClawEventTurnFinished) : FastClawEvent

    data class TurnFailed(val value: FastClawEventTurnFailed) : FastClawEvent

    data class TurnCancelRequested(val value: FastClawEventTurnCancelRequested) : FastClawEvent

    data class ConversationDeletionStarted(val value: FastClawEventConversationDeletionStarted) : FastClawEvent

    data class ConversationBackupExpiryDelayed(val value: FastClawEventConversationBackupExpiryDelayed) :
        FastClawEvent

    data class ConversationBackupExpired(val value: FastClawEventConversationBackupExpired) : FastClawEvent

    data class MessageCommitted(val value: FastClawEventMessageCommitted) : FastClawEvent

    data class MessageRedacted(val value: FastClawEventMessageRedacted) : FastClawEvent

    data class ConversationActiveDeleted(val value: FastClawEventConversationActiveDeleted) : FastClawEvent

    data class ConversationUpserted(val value: FastClawEventConversationUpserted) : FastClawEvent

    /**
     * Unlike the typed cases, this keeps the raw kind string and `JsonObject` payload, so a caller
     * can still inspect an event that has no generated payload class.
     */
    data class UnknownRequired(val kind: String, val payload: JsonObject) : FastClawEvent

    data class UnknownIgnorable(val kind: String, val payload: JsonObject) : FastClawEvent

    companion object {
        /**
         * Hands the parsing to `FastClawNamedCodec.decodeNamed`, passing the `"FastClawEvent"`
         * label and this sealed interface's class as the target type.
         */
        fun decode(json: String): FastClawEvent = FastClawNamedCodec.decodeNamed(
            "FastClawEvent",
            json,
            FastClawEvent::class.java,
        )
    }
}
