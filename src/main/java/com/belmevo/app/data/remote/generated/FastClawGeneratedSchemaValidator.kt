package com.belmevo.app.data.remote.generated

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.math.BigInteger

/**
 * Checks wire JSON against the schema that the model class of that name declares: every field of a
 * model must be present with a value of its type (null or absent only where the model allows it),
 * BigInteger fields take integers only, enums take their wire names, and a union takes the branch
 * its adapter picks, checked against that branch's payload. Extra keys are ignored.
 */
internal object FastClawGeneratedSchemaValidator {
    /** Fields the models declare nullable, as "Model.field". */
    private val nullable = setOf(
        "CancelTurnAck.terminalEventId", "ConversationDeletedReceipt.activeDeletionTimeReceipt",
        "ConversationDeletedReceipt.backupExpiryDelayedAt", "ConversationDeletedReceipt.retentionBreachId",
        "ConversationDeletionProjection.activeDeletedAt", "ConversationDeletionProjection.backupExpiredAt",
        "ConversationDeletionProjection.backupExpiryDelayedAt", "ConversationDeletionProjection.retentionBreachId",
        "ConversationMutationReceipt.commitEventId", "DeletionIsolatedEffectEvidence.dispatchedAt",
        "DeletionIsolatedEffectEvidence.providerRegistryId", "DeletionIsolatedEffectEvidence.providerRequestId",
        "EffectJournalEntry.dispatchedAt", "EffectJournalEntry.finishedAt", "EffectJournalEntry.providerRequestId",
        "EffectJournalEntry.resultHash", "EngineExecutionReceipt.abortEvidence", "EngineExecutionReceipt.contextRevisionAfter",
        "EngineExecutionReceipt.finalResult", "EngineExecutionReceipt.finishedAt", "EngineExecutionRequest.endUser",
        "EventEnvelope.turnId", "FastClawEventTurnFinished.code", "FastClawEventTurnThinking.summary",
        "MessageProjection.clientMessageId", "MessageProjection.replyToMessageId", "MessageProjection.turnId",
        "MutationStatusResponsePending.turnId", "PendingCloudAckRecord.ackedAt", "PendingCloudAckRecord.assistantMessageEventId",
        "PendingCloudAckRecord.cloudCommitRecordId", "PendingCloudAckRecord.terminalEventId", "RevokeDeviceKeyRequest.deviceKeyId",
        "RotateDeviceKeyRequest.oldKeyCrossSignature", "RotateDeviceKeyRequest.stepUpEvidence",
        "SpendCapabilityBase.conversationFenceRevision", "SpendCapabilityBase.conversationId",
        "SpendCapabilityClaimsAgentTurn.conversationFenceRevision", "SpendCapabilityClaimsAgentTurn.conversationId",
        "SpendCapabilityClaimsStt.agentId", "SpendCapabilityClaimsStt.conversationFenceRevision",
        "SpendCapabilityClaimsStt.conversationId", "ToolCall.executionTargetDeviceId", "ToolExecutionReceipt.resultHash",
        "TurnProjection.code",
    )

    /** Each union and the adapter whose branch rules pick its variant. */
    private val unions: Map<Class<*>, JsonDeserializer<*>> = mapOf(
        DeviceEnrollmentEvidence::class.java to DeviceEnrollmentEvidenceAdapter,
        FastClawEvent::class.java to FastClawEventAdapter,
        MessageContent::class.java to MessageContentAdapter,
        MutationStatusResponse::class.java to MutationStatusResponseAdapter,
        SpendCapabilityClaims::class.java to SpendCapabilityClaimsAdapter,
        ToolApprovalBinding::class.java to ToolApprovalBindingAdapter,
        ToolExecutionTargetClaims::class.java to ToolExecutionTargetClaimsAdapter,
        UserInputContent::class.java to UserInputContentAdapter,
        ConversationMutationReceiptResponse::class.java to ConversationMutationReceiptResponseAdapter,
        ConversationMutationRequestMutation::class.java to ConversationMutationRequestMutationAdapter,
        MutationStatusResponseCommittedReceipt::class.java to MutationStatusResponseCommittedReceiptAdapter,
    )

    // The adapters only use the context to read the chosen payload, which is checked here anyway.
    private val plainGson = Gson()
    private val context = object : JsonDeserializationContext {
        override fun <T> deserialize(json: JsonElement, typeOfT: Type): T = plainGson.fromJson(json, typeOfT)
    }

    private fun branchId(variant: Class<*>): String = "${variant.enclosingClass.simpleName}.${variant.simpleName}"

    private fun isKnownBranch(variant: Class<*>): Boolean = !variant.simpleName.startsWith("Unknown")

    /** Ids "Union.Variant" of every typed union branch; the Unknown* fallbacks are not among them. */
    val knownUnionBranchIds: List<String> = unions.keys
        .flatMap { union -> union.declaredClasses.filter { union.isAssignableFrom(it) && isKnownBranch(it) } }
        .map(::branchId)
        .sorted()

    fun accepts(schema: String, raw: JsonElement): Boolean = matches(raw, schemaClass(schema), null)

    /** The known union branches taken anywhere in a document that is valid for the schema. */
    fun coveredKnownUnionBranches(schema: String, raw: JsonElement): Set<String> {
        val covered = mutableSetOf<String>()
        require(matches(raw, schemaClass(schema), covered)) { "Invalid $schema" }
        return covered
    }

    private fun schemaClass(schema: String): Class<*> {
        require(schema in FASTCLAW_CONVERSATION_V2_SCHEMA_NAMES) { "Unknown schema: $schema" }
        return Class.forName("${FastClawGeneratedSchemaValidator::class.java.`package`!!.name}.$schema")
    }

    private fun matches(json: JsonElement, type: Type, covered: MutableSet<String>?): Boolean = when (type) {
        is WildcardType -> matches(json, type.upperBounds[0], covered)
        is ParameterizedType ->
            json.isJsonArray && json.asJsonArray.all { matches(it, type.actualTypeArguments[0], covered) }
        is Class<*> -> matchesClass(json, type, covered)
        else -> false
    }

    private fun matchesClass(json: JsonElement, type: Class<*>, covered: MutableSet<String>?): Boolean {
        val primitive = json.takeIf { it.isJsonPrimitive }?.asJsonPrimitive
        return when {
            type == String::class.java -> primitive?.isString == true
            type == Boolean::class.javaObjectType || type == Boolean::class.javaPrimitiveType -> primitive?.isBoolean == true
            type == BigInteger::class.java ->
                primitive?.isNumber == true && runCatching { primitive.asBigDecimal.toBigIntegerExact() }.isSuccess
            type == Void::class.java -> json.isJsonNull
            type.isEnum -> primitive?.isString == true && type.fields.any { field ->
                field.isEnumConstant && (field.getAnnotation(SerializedName::class.java)?.value ?: field.name) == primitive.asString
            }
            type in unions -> matchesUnion(json, type, covered)
            else -> json.isJsonObject && type.declaredFields
                .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                .all { field ->
                    val value = json.asJsonObject.get(field.name)
                    if (value == null || value.isJsonNull) "${type.simpleName}.${field.name}" in nullable
                    else matches(value, field.genericType, covered)
                }
        }
    }

    private fun matchesUnion(json: JsonElement, union: Class<*>, covered: MutableSet<String>?): Boolean {
        val branch = runCatching { unions.getValue(union).deserialize(json, union, context) }.getOrNull() ?: return false
        val variant = branch.javaClass
        // An Unknown* fallback keeps the raw object, so there is no payload schema to check.
        if (!isKnownBranch(variant)) return true
        val payload = variant.getDeclaredField("value").type
        return matches(json, payload, covered).also { if (it) covered?.add(branchId(variant)) }
    }
}
