/*
 * Turns FastClaw wire JSON into typed values and back, keyed by a schema name string, and checks
 * the text against FastClawGeneratedSchemaValidator along the way. decodeNamed parses the text and
 * has the validator accept it under the schema. It then lets the shared Gson instance build the
 * object, and upgrades an ignorable unknown event to a required one when its envelope demands
 * compatibility. encodeNamed serializes with the class tied to the schema name and validates its
 * own output before returning it. decodeFixture chains each type's own decode with encodeNamed and
 * folds every outcome, failures included, into a FastClawFixtureDecodeResult, while
 * coveredKnownUnionBranches only parses and asks the validator.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.GsonBuilder
import java.math.BigInteger

/**
 * Holds no state besides the Gson instance built once at initialization, so the functions below
 * need no particular call order.
 */
object FastClawNamedCodec {
    /**
     * serializeNulls makes Gson write null properties as explicit JSON nulls instead of dropping
     * them, so encoded text keeps those keys, and that text is what encodeNamed hands to the
     * validator. registerTypeAdapter binds each adapter to the exact class given, and BigInteger
     * values go through FastClawBigIntegerAdapter; classes not listed here get no adapter from
     * this builder.
     */
    private val gson = GsonBuilder()
        .serializeNulls()
        .registerTypeAdapter(BigInteger::class.java, FastClawBigIntegerAdapter)
        .registerTypeAdapter(DeviceEnrollmentEvidence::class.java, DeviceEnrollmentEvidenceAdapter)
        .registerTypeAdapter(FastClawEvent::class.java, FastClawEventAdapter)
        .registerTypeAdapter(MessageContent::class.java, MessageContentAdapter)
        .registerTypeAdapter(MutationStatusResponse::class.java, MutationStatusResponseAdapter)
        .registerTypeAdapter(SpendCapabilityClaims::class.java, SpendCapabilityClaimsAdapter)
        .registerTypeAdapter(ToolApprovalBinding::class.java, ToolApprovalBindingAdapter)
        .registerTypeAdapter(ToolExecutionTargetClaims::class.java, ToolExecutionTargetClaimsAdapter)
        .registerTypeAdapter(UserInputContent::class.java, UserInputContentAdapter)
        .registerTypeAdapter(ConversationMutationReceiptResponse::class.java, ConversationMutationReceiptResponseAdapter)
        .registerTypeAdapter(ConversationMutationRequestMutation::class.java, ConversationMutationRequestMutationAdapter)
        .registerTypeAdapter(MutationStatusResponseCommittedReceipt::class.java, MutationStatusResponseCommittedReceiptAdapter)
        .create()

    /**
     * Throws rather than returning null. It raises IllegalArgumentException "Invalid <schema>"
     * when the validator refuses the parsed text and IllegalStateException "Decoded <schema> null"
     * when Gson yields null, and lets through whatever parsing or an adapter throws. The schema
     * name only picks the validation rules while the result class comes from type, so the caller
     * must pass a matching pair.
     */
    fun <T> decodeNamed(schema: String, json: String, type: Class<T>): T {
        // raw is parsed once and used both for the schema check and as Gson's input, so both see
        // the same parsed content.
        val raw = parseFastClawWireJson(json)
        // Validation runs before Gson, so the typed adapters only ever see input the schema has
        // accepted; a refused input never reaches them.
        require(FastClawGeneratedSchemaValidator.accepts(schema, raw)) { "Invalid $schema" }
        // If Gson returns null, as it can for a JSON null document, checkNotNull turns that into
        // an error instead of handing null back as a non-null T.
        var value: T = checkNotNull(gson.fromJson(raw, type)) { "Decoded $schema null" }
        // The smart cast on the local var lets value.event and value.copy be used directly; every
        // other result type skips this step and is returned as Gson built it.
        if (value is EventEnvelope) {
            // as? yields null for any known event and for an event already marked UnknownRequired,
            // so only an ignorable unknown enters the branch.
            val unknown = value.event as? FastClawEvent.UnknownIgnorable
            if (unknown != null) {
                // An unknown event in an envelope that demands compatibility cannot be ignored.
                val incompatibleEvent = if (value.compatibility == EventEnvelopeCompatibility.REQUIRED) {
                    // Example: an envelope with compatibility REQUIRED whose event decoded as
                    // UnknownIgnorable comes back holding UnknownRequired with the same kind and
                    // payload, with its other fields carried over by copy.
                    FastClawEvent.UnknownRequired(unknown.kind, unknown.payload)
                } else {
                    // Any other compatibility keeps the UnknownIgnorable, and the copy below then
                    // only rebuilds an envelope equal to the decoded one.
                    unknown
                }
                // copy returns EventEnvelope, which the compiler cannot relate to T; value was
                // just matched as EventEnvelope, so the cast gives back the caller's requested
                // type.
                @Suppress("UNCHECKED_CAST")
                value = value.copy(event = incompatibleEvent) as T
            }
        }
        return value
    }

    /**
     * value must be an instance of the class bound to schema. A mismatch fails at the as cast with
     * ClassCastException, and a name missing from the when fails through error with
     * IllegalStateException. Names are compared exactly, case included.
     */
    fun encodeNamed(schema: String, value: Any): String {
        // Each branch passes the class as Gson's type argument, so Gson picks the adapter
        // registered for that class, for example MessageContentAdapter for "MessageContent", even
        // when value's runtime class is a subclass.
        val json = when (schema) {
            "CreateTurnRequest" -> gson.toJson(value as CreateTurnRequest, CreateTurnRequest::class.java)
            "EngineExecutionReceipt" -> gson.toJson(value as EngineExecutionReceipt, EngineExecutionReceipt::class.java)
            "CursorClaims" -> gson.toJson(value as CursorClaims, CursorClaims::class.java)
            "EngineExecutionRequest" -> gson.toJson(value as EngineExecutionRequest, EngineExecutionRequest::class.java)
            "TurnProjection" -> gson.toJson(value as TurnProjection, TurnProjection::class.java)
            "ConversationMutationReceipt" -> gson.toJson(value as ConversationMutationReceipt, ConversationMutationReceipt::class.java)
            "MutationStatusResponse" -> gson.toJson(value as MutationStatusResponse, MutationStatusResponse::class.java)
            "ConversationMutationRequest" -> gson.toJson(value as ConversationMutationRequest, ConversationMutationRequest::class.java)
            "ToolApprovalPayload" -> gson.toJson(value as ToolApprovalPayload, ToolApprovalPayload::class.java)
            "FinalResultAckReceipt" -> gson.toJson(value as FinalResultAckReceipt, FinalResultAckReceipt::class.java)
            "FinalResultAckRequest" -> gson.toJson(value as FinalResultAckRequest, FinalResultAckRequest::class.java)
            "MutationAck" -> gson.toJson(value as MutationAck, MutationAck::class.java)
            "FinalResultFetchRequest" -> gson.toJson(value as FinalResultFetchRequest, FinalResultFetchRequest::class.java)
            "PendingCloudAckRecord" -> gson.toJson(value as PendingCloudAckRecord, PendingCloudAckRecord::class.java)
            "CancelTurnRequest" -> gson.toJson(value as CancelTurnRequest, CancelTurnRequest::class.java)
            "IdempotencyKeyReusedError" -> gson.toJson(value as IdempotencyKeyReusedError, IdempotencyKeyReusedError::class.java)
            "RetryTurnRequest" -> gson.toJson(value as RetryTurnRequest, RetryTurnRequest::class.java)
            "DeletionIsolatedEffectEvidence" -> gson.toJson(value as DeletionIsolatedEffectEvidence, DeletionIsolatedEffectEvidence::class.java)
            "EffectJournalEntry" -> gson.toJson(value as EffectJournalEntry, EffectJournalEntry::class.java)
            "EnrollDeviceKeyRequest" -> gson.toJson(value as EnrollDeviceKeyRequest, EnrollDeviceKeyRequest::class.java)
            "ToolCall" -> gson.toJson(value as ToolCall, ToolCall::class.java)
            "ToolApprovalBinding" -> gson.toJson(value as ToolApprovalBinding, ToolApprovalBinding::class.java)
            "RevokeDeviceKeyRequest" -> gson.toJson(value as RevokeDeviceKeyRequest, RevokeDeviceKeyRequest::class.java)
            "DeviceKeyReceipt" -> gson.toJson(value as DeviceKeyReceipt, DeviceKeyReceipt::class.java)
            "ToolExecutionTargetClaims" -> gson.toJson(value as ToolExecutionTargetClaims, ToolExecutionTargetClaims::class.java)
            "ReleaseAuthorization" -> gson.toJson(value as ReleaseAuthorization, ReleaseAuthorization::class.java)
            "ConversationDeletionProjection" -> gson.toJson(value as ConversationDeletionProjection, ConversationDeletionProjection::class.java)
            "FastClawAdvertisedLimits" -> gson.toJson(value as FastClawAdvertisedLimits, FastClawAdvertisedLimits::class.java)
            "FinalResultFetchResponse" -> gson.toJson(value as FinalResultFetchResponse, FinalResultFetchResponse::class.java)
            "ConversationDeletedReceipt" -> gson.toJson(value as ConversationDeletedReceipt, ConversationDeletedReceipt::class.java)
            "LiveDeltaFrame" -> gson.toJson(value as LiveDeltaFrame, LiveDeltaFrame::class.java)
            "DeviceEnrollmentChallenge" -> gson.toJson(value as DeviceEnrollmentChallenge, DeviceEnrollmentChallenge::class.java)
            "UserInputContent" -> gson.toJson(value as UserInputContent, UserInputContent::class.java)
            "ActiveDeletionTimeReceipt" -> gson.toJson(value as ActiveDeletionTimeReceipt, ActiveDeletionTimeReceipt::class.java)
            "FastClawServerHello" -> gson.toJson(value as FastClawServerHello, FastClawServerHello::class.java)
            "FinalResultManifest" -> gson.toJson(value as FinalResultManifest, FinalResultManifest::class.java)
            "CreateUploadIntentRequest" -> gson.toJson(value as CreateUploadIntentRequest, CreateUploadIntentRequest::class.java)
            "RotateDeviceKeyRequest" -> gson.toJson(value as RotateDeviceKeyRequest, RotateDeviceKeyRequest::class.java)
            "CreateConversationReceipt" -> gson.toJson(value as CreateConversationReceipt, CreateConversationReceipt::class.java)
            "CreateConversationRequest" -> gson.toJson(value as CreateConversationRequest, CreateConversationRequest::class.java)
            "MessageContent" -> gson.toJson(value as MessageContent, MessageContent::class.java)
            "FastClawEvent" -> gson.toJson(value as FastClawEvent, FastClawEvent::class.java)
            "VerifiedDeviceAuthContext" -> gson.toJson(value as VerifiedDeviceAuthContext, VerifiedDeviceAuthContext::class.java)
            "FinalResultCloudCommitProof" -> gson.toJson(value as FinalResultCloudCommitProof, FinalResultCloudCommitProof::class.java)
            "SpendCapabilityClaims" -> gson.toJson(value as SpendCapabilityClaims, SpendCapabilityClaims::class.java)
            "EventEnvelope" -> gson.toJson(value as EventEnvelope, EventEnvelope::class.java)
            "CancelTurnAck" -> gson.toJson(value as CancelTurnAck, CancelTurnAck::class.java)
            "ApprovalChallenge" -> gson.toJson(value as ApprovalChallenge, ApprovalChallenge::class.java)
            "MessageProjection" -> gson.toJson(value as MessageProjection, MessageProjection::class.java)
            "ToolExecutionCapabilityClaims" -> gson.toJson(value as ToolExecutionCapabilityClaims, ToolExecutionCapabilityClaims::class.java)
            "TurnTerminalCode" -> gson.toJson(value as TurnTerminalCode, TurnTerminalCode::class.java)
            "DeviceEnrollmentEvidence" -> gson.toJson(value as DeviceEnrollmentEvidence, DeviceEnrollmentEvidence::class.java)
            "ConversationProjection" -> gson.toJson(value as ConversationProjection, ConversationProjection::class.java)
            "PolicyToolApproval" -> gson.toJson(value as PolicyToolApproval, PolicyToolApproval::class.java)
            "DraftProjection" -> gson.toJson(value as DraftProjection, DraftProjection::class.java)
            "SignedToolApprovalDecision" -> gson.toJson(value as SignedToolApprovalDecision, SignedToolApprovalDecision::class.java)
            "ReleaseAuthorizationRevocation" -> gson.toJson(value as ReleaseAuthorizationRevocation, ReleaseAuthorizationRevocation::class.java)
            "FastClawIngressTransportLimits" -> gson.toJson(value as FastClawIngressTransportLimits, FastClawIngressTransportLimits::class.java)
            "SpendCapabilityBase" -> gson.toJson(value as SpendCapabilityBase, SpendCapabilityBase::class.java)
            "ToolExecutionReceipt" -> gson.toJson(value as ToolExecutionReceipt, ToolExecutionReceipt::class.java)
            else -> error("Unknown schema: $schema")
        }
        // The freshly written text is parsed again and validated, so serialized output that the
        // validator refuses fails here with IllegalArgumentException "Invalid <schema>" instead of
        // being returned.
        val raw = parseFastClawWireJson(json)
        require(FastClawGeneratedSchemaValidator.accepts(schema, raw)) { "Invalid $schema" }
        // The returned string is exactly Gson's output; the parse result is used only for the
        // check and is then dropped.
        return json
    }

    /**
     * Neither decodes nor validates first: it parses json and returns whatever set of branch names
     * the validator reports for that schema, and any parse failure propagates to the caller.
     */
    fun coveredKnownUnionBranches(schema: String, json: String): Set<String> =
        FastClawGeneratedSchemaValidator.coveredKnownUnionBranches(schema, parseFastClawWireJson(json))

    // Decodes the fixture with the typed decoder and re-encodes it; any failure rejects the fixture.
    fun decodeFixture(schema: String, json: String): FastClawFixtureDecodeResult =
        try {
            // The parse result is discarded. The call is there so that unparseable text throws
            // before any type-specific decoder runs, and the catch then reports it as REJECTED.
            parseFastClawWireJson(json)
            // The schema name picks which type's decode reads the raw string. An unlisted name
            // such as "Nope" reaches error, and that exception also ends as REJECTED with null
            // text.
            val value: Any = when (schema) {
                "CreateTurnRequest" -> CreateTurnRequest.decode(json)
                "EngineExecutionReceipt" -> EngineExecutionReceipt.decode(json)
                "CursorClaims" -> CursorClaims.decode(json)
                "EngineExecutionRequest" -> EngineExecutionRequest.decode(json)
                "TurnProjection" -> TurnProjection.decode(json)
                "ConversationMutationReceipt" -> ConversationMutationReceipt.decode(json)
                "MutationStatusResponse" -> MutationStatusResponse.decode(json)
                "ConversationMutationRequest" -> ConversationMutationRequest.decode(json)
                "ToolApprovalPayload" -> ToolApprovalPayload.decode(json)
                "FinalResultAckReceipt" -> FinalResultAckReceipt.decode(json)
                "FinalResultAckRequest" -> FinalResultAckRequest.decode(json)
                "MutationAck" -> MutationAck.decode(json)
                "FinalResultFetchRequest" -> FinalResultFetchRequest.decode(json)
                "PendingCloudAckRecord" -> PendingCloudAckRecord.decode(json)
                "CancelTurnRequest" -> CancelTurnRequest.decode(json)
                "IdempotencyKeyReusedError" -> IdempotencyKeyReusedError.decode(json)
                "RetryTurnRequest" -> RetryTurnRequest.decode(json)
                "DeletionIsolatedEffectEvidence" -> DeletionIsolatedEffectEvidence.decode(json)
                "EffectJournalEntry" -> EffectJournalEntry.decode(json)
                "EnrollDeviceKeyRequest" -> EnrollDeviceKeyRequest.decode(json)
                "ToolCall" -> ToolCall.decode(json)
                "ToolApprovalBinding" -> ToolApprovalBinding.decode(json)
                "RevokeDeviceKeyRequest" -> RevokeDeviceKeyRequest.decode(json)
                "DeviceKeyReceipt" -> DeviceKeyReceipt.decode(json)
                "ToolExecutionTargetClaims" -> ToolExecutionTargetClaims.decode(json)
                "ReleaseAuthorization" -> ReleaseAuthorization.decode(json)
                "ConversationDeletionProjection" -> ConversationDeletionProjection.decode(json)
                "FastClawAdvertisedLimits" -> FastClawAdvertisedLimits.decode(json)
                "FinalResultFetchResponse" -> FinalResultFetchResponse.decode(json)
                "ConversationDeletedReceipt" -> ConversationDeletedReceipt.decode(json)
                "LiveDeltaFrame" -> LiveDeltaFrame.decode(json)
                "DeviceEnrollmentChallenge" -> DeviceEnrollmentChallenge.decode(json)
                "UserInputContent" -> UserInputContent.decode(json)
                "ActiveDeletionTimeReceipt" -> ActiveDeletionTimeReceipt.decode(json)
                "FastClawServerHello" -> FastClawServerHello.decode(json)
                "FinalResultManifest" -> FinalResultManifest.decode(json)
                "CreateUploadIntentRequest" -> CreateUploadIntentRequest.decode(json)
                "RotateDeviceKeyRequest" -> RotateDeviceKeyRequest.decode(json)
                "CreateConversationReceipt" -> CreateConversationReceipt.decode(json)
                "CreateConversationRequest" -> CreateConversationRequest.decode(json)
                "MessageContent" -> MessageContent.decode(json)
                "FastClawEvent" -> FastClawEvent.decode(json)
                "VerifiedDeviceAuthContext" -> VerifiedDeviceAuthContext.decode(json)
                "FinalResultCloudCommitProof" -> FinalResultCloudCommitProof.decode(json)
                "SpendCapabilityClaims" -> SpendCapabilityClaims.decode(json)
                "EventEnvelope" -> EventEnvelope.decode(json)
                "CancelTurnAck" -> CancelTurnAck.decode(json)
                "ApprovalChallenge" -> ApprovalChallenge.decode(json)
                "MessageProjection" -> MessageProjection.decode(json)
                "ToolExecutionCapabilityClaims" -> ToolExecutionCapabilityClaims.decode(json)
                "TurnTerminalCode" -> TurnTerminalCode.decode(json)
                "DeviceEnrollmentEvidence" -> DeviceEnrollmentEvidence.decode(json)
                "ConversationProjection" -> ConversationProjection.decode(json)
                "PolicyToolApproval" -> PolicyToolApproval.decode(json)
                "DraftProjection" -> DraftProjection.decode(json)
                "SignedToolApprovalDecision" -> SignedToolApprovalDecision.decode(json)
                "ReleaseAuthorizationRevocation" -> ReleaseAuthorizationRevocation.decode(json)
                "FastClawIngressTransportLimits" -> FastClawIngressTransportLimits.decode(json)
                "SpendCapabilityBase" -> SpendCapabilityBase.decode(json)
                "ToolExecutionReceipt" -> ToolExecutionReceipt.decode(json)
                else -> error("Unknown schema: $schema")
            }
            // Re-encoding through encodeNamed makes the decoded value pass the schema on the way
            // out as well. It also supplies the normalized text carried in the result, which may
            // differ from the fixture in key order or null handling.
            val normal = encodeNamed(schema, value)
            // Only an EventEnvelope whose cursorDecision is STOP is reported as
            // CURSOR_NOT_ADVANCED. It has already been decoded and re-encoded by this point, so
            // its normalized text is kept alongside that disposition.
            val disposition = if (value is EventEnvelope && value.cursorDecision == EventEnvelope.CursorDecision.STOP) {
                FastClawFixtureDisposition.CURSOR_NOT_ADVANCED
            } else {
                // Every other value that survived both decode and re-encode, envelopes included,
                // counts as accepted.
                FastClawFixtureDisposition.ACCEPTED
            }
            FastClawFixtureDecodeResult(disposition, normal)
        } catch (e: Exception) {
            // Catching Exception maps every failure above, whether from parsing, decoding, a cast,
            // error or require, to REJECTED with no text, and the exception itself is dropped.
            // Errors such as OutOfMemoryError are not Exceptions and still propagate.
            FastClawFixtureDecodeResult(FastClawFixtureDisposition.REJECTED, null)
        }
}
