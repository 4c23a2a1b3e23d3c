/*
 * Converts Gson JSON trees to and from FastClawEvent wrappers, choosing the variant by the string
 * in the object's "kind" field. On reading, the kind is looked up and the whole object is handed
 * back to Gson to build the matching payload class, which is then wrapped in its FastClawEvent
 * variant. On writing, only the wrapped payload is serialized, so the output's "kind" comes from
 * the payload's own kind field. The two unknown variants hold a raw payload that is written back
 * as it is.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * A stateless singleton implementing both directions, so one instance can serve every call. The
 * read and write mappings must be kept in step when a kind is added.
 */
internal object FastClawEventAdapter :
    JsonDeserializer<FastClawEvent>,
    JsonSerializer<FastClawEvent> {
    /**
     * Throws IllegalStateException via error() when the input is not a JSON object or has no
     * "kind" member. Nothing else is checked here; field-level failures come from
     * context.deserialize for the chosen payload class.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type,
        context: JsonDeserializationContext,
    ): FastClawEvent =
        (json.takeIf { it.isJsonObject }?.asJsonObject)?.let { obj ->
            val kind = obj.get("kind")?.asString ?: error("FastClawEvent.kind missing")
            // The full json, including "kind", is passed on, so each payload's kind property is
            // filled from the same string. For example, {"kind":"turn.queued",...} becomes
            // FastClawEvent.TurnQueued wrapping a FastClawEventTurnQueued. A kind outside this
            // list, such as "foo.bar", becomes UnknownIgnorable("foo.bar", obj) and keeps the
            // untouched object. This path never produces UnknownRequired.
            when (kind) {
                "conversation.upserted" -> FastClawEvent.ConversationUpserted(context.deserialize(json, FastClawEventConversationUpserted::class.java))
                "conversation.deletion_started" -> FastClawEvent.ConversationDeletionStarted(context.deserialize(json, FastClawEventConversationDeletionStarted::class.java))
                "conversation.active_deleted" -> FastClawEvent.ConversationActiveDeleted(context.deserialize(json, FastClawEventConversationActiveDeleted::class.java))
                "conversation.backup_expiry_delayed" -> FastClawEvent.ConversationBackupExpiryDelayed(context.deserialize(json, FastClawEventConversationBackupExpiryDelayed::class.java))
                "conversation.backup_expired" -> FastClawEvent.ConversationBackupExpired(context.deserialize(json, FastClawEventConversationBackupExpired::class.java))
                "message.redacted" -> FastClawEvent.MessageRedacted(context.deserialize(json, FastClawEventMessageRedacted::class.java))
                "turn.accepted" -> FastClawEvent.TurnAccepted(context.deserialize(json, FastClawEventTurnAccepted::class.java))
                "turn.retry_accepted" -> FastClawEvent.TurnRetryAccepted(context.deserialize(json, FastClawEventTurnRetryAccepted::class.java))
                "turn.queued" -> FastClawEvent.TurnQueued(context.deserialize(json, FastClawEventTurnQueued::class.java))
                "turn.started" -> FastClawEvent.TurnStarted(context.deserialize(json, FastClawEventTurnStarted::class.java))
                "turn.cancel_requested" -> FastClawEvent.TurnCancelRequested(context.deserialize(json, FastClawEventTurnCancelRequested::class.java))
                "turn.thinking" -> FastClawEvent.TurnThinking(context.deserialize(json, FastClawEventTurnThinking::class.java))
                "draft.checkpoint" -> FastClawEvent.DraftCheckpoint(context.deserialize(json, FastClawEventDraftCheckpoint::class.java))
                "tool.requested" -> FastClawEvent.ToolRequested(context.deserialize(json, FastClawEventToolRequested::class.java))
                "tool.completed" -> FastClawEvent.ToolCompleted(context.deserialize(json, FastClawEventToolCompleted::class.java))
                "message.committed" -> FastClawEvent.MessageCommitted(context.deserialize(json, FastClawEventMessageCommitted::class.java))
                "turn.finished" -> FastClawEvent.TurnFinished(context.deserialize(json, FastClawEventTurnFinished::class.java))
                "turn.failed" -> FastClawEvent.TurnFailed(context.deserialize(json, FastClawEventTurnFailed::class.java))
                "usage.committed" -> FastClawEvent.UsageCommitted(context.deserialize(json, FastClawEventUsageCommitted::class.java))
                else -> FastClawEvent.UnknownIgnorable(kind, obj)
            }
        } ?: error("FastClawEvent must be an object")

    /**
     * No "kind" is added here, so a round trip only works if the payload's kind field still holds
     * the string that selected it. An unknown variant whose payload is not a JsonElement fails the
     * cast with ClassCastException. A payload from deserialize is a JsonObject, so it passes the
     * cast.
     */
    override fun serialize(
        src: FastClawEvent,
        typeOfSrc: Type,
        context: JsonSerializationContext,
    ): JsonElement =
        when (src) {
            is FastClawEvent.ConversationUpserted -> context.serialize(src.value)
            is FastClawEvent.ConversationDeletionStarted -> context.serialize(src.value)
            is FastClawEvent.ConversationActiveDeleted -> context.serialize(src.value)
            is FastClawEvent.ConversationBackupExpiryDelayed -> context.serialize(src.value)
            is FastClawEvent.ConversationBackupExpired -> context.serialize(src.value)
            is FastClawEvent.MessageRedacted -> context.serialize(src.value)
            is FastClawEvent.TurnAccepted -> context.serialize(src.value)
            is FastClawEvent.TurnRetryAccepted -> context.serialize(src.value)
            is FastClawEvent.TurnQueued -> context.serialize(src.value)
            is FastClawEvent.TurnStarted -> context.serialize(src.value)
            is FastClawEvent.TurnCancelRequested -> context.serialize(src.value)
            is FastClawEvent.TurnThinking -> context.serialize(src.value)
            is FastClawEvent.DraftCheckpoint -> context.serialize(src.value)
            is FastClawEvent.ToolRequested -> context.serialize(src.value)
            is FastClawEvent.ToolCompleted -> context.serialize(src.value)
            is FastClawEvent.MessageCommitted -> context.serialize(src.value)
            is FastClawEvent.TurnFinished -> context.serialize(src.value)
            is FastClawEvent.TurnFailed -> context.serialize(src.value)
            is FastClawEvent.UsageCommitted -> context.serialize(src.value)
            is FastClawEvent.UnknownRequired -> src.payload as JsonElement
            is FastClawEvent.UnknownIgnorable -> src.payload as JsonElement
        }
}
