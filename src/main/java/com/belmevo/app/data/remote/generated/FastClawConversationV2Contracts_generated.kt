/*
 * Gathers the conversation v2 contract constants: the source hash, the schema names, and the union
 * branch ids that FastClawGeneratedSchemaValidator reports. It also provides the one entry point
 * for parsing wire JSON. That parser checks the body size before handing text to Gson, so an
 * oversized body is rejected without being parsed.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonElement
import com.google.gson.JsonParser

/** SHA-256 of the contract source these bindings were generated from. */
const val FASTCLAW_CONVERSATION_V2_SOURCE_SHA256: String =
    "385f429da89b1255b68d387afcf8c3f129e26208c0e38029f739eb4e20ca8171"

/**
 * This cap of 2,097,152 is compared with the encoded byte count, not the character count, and it
 * stays private to the parse guard below.
 */
private const val FASTCLAW_MAXIMUM_BODY_BYTES: Int = 2097152

/** Conversation v2 schema names. */
val FASTCLAW_CONVERSATION_V2_SCHEMA_NAMES: List<String> = listOf("ActiveDeletionTimeReceipt", "ApprovalChallenge", "CancelTurnAck", "CancelTurnRequest", "ConversationDeletedReceipt", "ConversationDeletionProjection", "ConversationMutationReceipt", "ConversationMutationRequest", "ConversationProjection", "CreateConversationReceipt", "CreateConversationRequest", "CreateTurnRequest", "CreateUploadIntentRequest", "CursorClaims", "DeletionIsolatedEffectEvidence", "DeviceEnrollmentChallenge", "DeviceEnrollmentEvidence", "DeviceKeyReceipt", "DraftProjection", "EffectJournalEntry", "EngineExecutionReceipt", "EngineExecutionRequest", "EnrollDeviceKeyRequest", "EventEnvelope", "FastClawAdvertisedLimits", "FastClawEvent", "FastClawIngressTransportLimits", "FastClawServerHello", "FinalResultAckReceipt", "FinalResultAckRequest", "FinalResultCloudCommitProof", "FinalResultFetchRequest", "FinalResultFetchResponse", "FinalResultManifest", "IdempotencyKeyReusedError", "LiveDeltaFrame", "MessageContent", "MessageProjection", "MutationAck", "MutationStatusResponse", "PendingCloudAckRecord", "PolicyToolApproval", "ReleaseAuthorization", "ReleaseAuthorizationRevocation", "RetryTurnRequest", "RevokeDeviceKeyRequest", "RotateDeviceKeyRequest", "SignedToolApprovalDecision", "SpendCapabilityBase", "SpendCapabilityClaims", "ToolApprovalBinding", "ToolApprovalPayload", "ToolCall", "ToolExecutionCapabilityClaims", "ToolExecutionReceipt", "ToolExecutionTargetClaims", "TurnProjection", "TurnTerminalCode", "UserInputContent", "VerifiedDeviceAuthContext")

/** Known union branch ids, as reported by the generated schema validator. */
val FASTCLAW_CONVERSATION_V2_KNOWN_UNION_BRANCH_IDS: List<String> =
    FastClawGeneratedSchemaValidator.knownUnionBranchIds

/** Parses wire JSON, rejecting bodies larger than the maximum size in UTF-8 bytes. */
internal fun parseFastClawWireJson(json: String): JsonElement {
    // The text is encoded to UTF-8 because non-ASCII characters take several bytes each. For
    // example, 1,000,000 characters at three bytes each make 3,000,000 bytes, which fails here. A
    // body exactly at the cap passes, and failure throws IllegalArgumentException with the message
    // "body_too_large".
    require(json.toByteArray(Charsets.UTF_8).size <= FASTCLAW_MAXIMUM_BODY_BYTES) { "body_too_large" }
    // Malformed JSON makes Gson throw JsonSyntaxException, which reaches the caller unchanged.
    return JsonParser.parseString(json)
}
