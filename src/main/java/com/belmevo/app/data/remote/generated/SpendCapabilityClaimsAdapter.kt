/*
 * Gson adapter that reads and writes the two-variant SpendCapabilityClaims type. On read it
 * requires a JSON object and tries each branch in order; a branch matches only when all of its
 * listed keys are present and workloadKind equals its tag. The matching JSON is then passed back
 * to the context to build the concrete claims class, which is wrapped in its variant. On write it
 * unwraps the variant and serializes the inner value, adding no wrapper of its own.
 */
package com.belmevo.app.data.remote.generated

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

/**
 * Deserialises a SpendCapabilityClaims by inspecting the `workloadKind` field.
 */
object SpendCapabilityClaimsAdapter : JsonDeserializer<SpendCapabilityClaims>, JsonSerializer<SpendCapabilityClaims> {
  override fun deserialize(
    json: JsonElement,
    typeOfT: Type,
    context: JsonDeserializationContext,
  ): SpendCapabilityClaims {
    // Arrays, primitives and JSON null fail here with IllegalStateException instead of producing
    // null.
    val obj = json.takeIf { it.isJsonObject }?.asJsonObject ?: error("SpendCapabilityClaims must be an object")
    // The has checks only test that a key exists, so a key set to JSON null still passes. For
    // example, an object tagged "agent_turn" but missing maxOutputTokens skips this branch, then
    // fails the "stt" tag check and ends at the error below.
    if (obj.has("capabilityId") && obj.has("userId") && obj.has("conversationId") && obj.has("conversationFenceRevision") && obj.has("executionId") && obj.has("executionFencingToken") && obj.has("requestHash") && obj.has("effectId") && obj.has("authSessionId") && obj.has("authSessionGeneration") && obj.has("deviceKeyId") && obj.has("deviceKeyGeneration") && obj.has("accountRevocationEpoch") && obj.has("policyRevision") && obj.has("pricingRevision") && obj.has("maxCostMicros") && obj.has("issuedAt") && obj.has("expiresAt") && obj.has("workloadKind") && obj.has("agentId") && obj.has("resolvedModel") && obj.has("maxInputTokens") && obj.has("maxOutputTokens") && obj["workloadKind"]?.asString == "agent_turn") {
      return SpendCapabilityClaims.AgentTurn(context.deserialize(json, SpendCapabilityClaimsAgentTurn::class.java))
    }
    // Needs the same shared keys, with maxAudioMilliseconds and maxTranscriptCharacters in place
    // of the token limits.
    if (obj.has("capabilityId") && obj.has("userId") && obj.has("conversationId") && obj.has("conversationFenceRevision") && obj.has("executionId") && obj.has("executionFencingToken") && obj.has("requestHash") && obj.has("effectId") && obj.has("authSessionId") && obj.has("authSessionGeneration") && obj.has("deviceKeyId") && obj.has("deviceKeyGeneration") && obj.has("accountRevocationEpoch") && obj.has("policyRevision") && obj.has("pricingRevision") && obj.has("maxCostMicros") && obj.has("issuedAt") && obj.has("expiresAt") && obj.has("workloadKind") && obj.has("agentId") && obj.has("resolvedModel") && obj.has("maxAudioMilliseconds") && obj.has("maxTranscriptCharacters") && obj["workloadKind"]?.asString == "stt") {
      return SpendCapabilityClaims.Stt(context.deserialize(json, SpendCapabilityClaimsStt::class.java))
    }
    // Reached for an unknown workloadKind or when any required key is absent.
    error("No SpendCapabilityClaims branch matched")
  }

  override fun serialize(
    src: SpendCapabilityClaims,
    typeOfSrc: Type,
    context: JsonSerializationContext,
  ): JsonElement = when (src) {
    is SpendCapabilityClaims.AgentTurn -> context.serialize(src.value)
    is SpendCapabilityClaims.Stt -> context.serialize(src.value)
  }
}
