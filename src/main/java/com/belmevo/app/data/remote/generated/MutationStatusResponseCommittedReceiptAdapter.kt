/*
 * Reads a committed receipt from JSON by testing which keys the object holds, then hands the whole
 * object to the matching payload class through the Gson context. Writes a receipt back by
 * serializing only the wrapped payload. Reading and writing share no state, and a round trip works
 * only if the key tests recognise the payload's own JSON.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.math.BigInteger

internal object MutationStatusResponseCommittedReceiptAdapter : JsonDeserializer<MutationStatusResponseCommittedReceipt>, JsonSerializer<MutationStatusResponseCommittedReceipt> {
    // The variant is chosen by which fields are present, checked in order.
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MutationStatusResponseCommittedReceipt {
        // Arrays, primitives and JSON null are rejected here with an IllegalStateException, before
        // any key test runs.
        val obj = (if (json.isJsonObject) json else null)?.asJsonObject ?: error("MutationStatusResponseCommittedReceipt must be an object")
        // Key checks test presence only, so a key whose value is null still counts. The cancel
        // acknowledgement test below needs five of these same keys, so an object carrying every
        // key of both lands in this branch.
        if (obj.has("requestId") && obj.has("clientMessageId") && obj.has("conversationId") && obj.has("turnId") && obj.has("userMessageId") && obj.has("userCommitEventId") && obj.has("messageSequence") && obj.has("disposition")) {
            return MutationStatusResponseCommittedReceipt.Mutationack(context.deserialize<MutationAck>(json, MutationAck::class.java))
        }
        if (obj.has("requestId") && obj.has("clientMessageId") && obj.has("conversationId") && obj.has("turnId") && obj.has("disposition") && obj.has("state") && obj.has("terminalEventId")) {
            return MutationStatusResponseCommittedReceipt.Cancelturnack(context.deserialize<CancelTurnAck>(json, CancelTurnAck::class.java))
        }
        // Shares requestId, disposition and commitEventId with the conversation mutation test
        // further down, so an object holding both conversation and response lands here.
        if (obj.has("requestId") && obj.has("disposition") && obj.has("conversation") && obj.has("commitEventId")) {
            return MutationStatusResponseCommittedReceipt.Createconversationreceipt(context.deserialize<CreateConversationReceipt>(json, CreateConversationReceipt::class.java))
        }
        // Every listed key must be present and httpStatus must equal 410 numerically. With 404
        // instead, the object falls through to the later tests.
        if (obj.has("requestId") && obj.has("disposition") && obj.has("httpStatus") && obj.has("conversationId") && obj.has("tombstoneRevision") && obj.has("deletionState") && obj.has("backupExpiresAt") && obj.has("backupExpiryDelayedAt") && obj.has("retentionBreachId") && obj.has("activeDeletionTimeReceipt") && obj.get("httpStatus")?.asBigInteger == BigInteger("410")) {
            return MutationStatusResponseCommittedReceipt.Conversationdeletedreceipt(context.deserialize<ConversationDeletedReceipt>(json, ConversationDeletedReceipt::class.java))
        }
        if (obj.has("requestId") && obj.has("disposition") && obj.has("commitEventId") && obj.has("response")) {
            return MutationStatusResponseCommittedReceipt.Conversationmutationreceipt(context.deserialize<ConversationMutationReceipt>(json, ConversationMutationReceipt::class.java))
        }
        // Only the ES256 algorithm string is accepted here, so any other value reaches the error
        // below.
        if (obj.has("payload") && obj.has("keyId") && obj.has("algorithm") && obj.has("signature") && obj.get("algorithm")?.asString == "ES256") {
            return MutationStatusResponseCommittedReceipt.Signedtoolapprovaldecision(context.deserialize<SignedToolApprovalDecision>(json, SignedToolApprovalDecision::class.java))
        }
        error("No MutationStatusResponseCommittedReceipt branch matched")
    }

    /**
     * No discriminator is written, so the output holds only the payload's fields and reading it
     * back picks the variant again from those keys.
     */
    override fun serialize(src: MutationStatusResponseCommittedReceipt, typeOfSrc: Type, context: JsonSerializationContext): JsonElement = when (src) {
        is MutationStatusResponseCommittedReceipt.Mutationack -> context.serialize(src.value)
        is MutationStatusResponseCommittedReceipt.Cancelturnack -> context.serialize(src.value)
        is MutationStatusResponseCommittedReceipt.Createconversationreceipt -> context.serialize(src.value)
        is MutationStatusResponseCommittedReceipt.Conversationdeletedreceipt -> context.serialize(src.value)
        is MutationStatusResponseCommittedReceipt.Conversationmutationreceipt -> context.serialize(src.value)
        is MutationStatusResponseCommittedReceipt.Signedtoolapprovaldecision -> context.serialize(src.value)
    }
}
