/*
 * Holds the claims that bound one spend capability: the session, device key, execution and effect
 * it belongs to, caps on audio milliseconds, cost micros and transcript characters, and issue and
 * expiry times kept as strings. Generations and limits use BigInteger, so they are not bound by
 * Long's range.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class SpendCapabilityClaimsStt(
    val accountRevocationEpoch: BigInteger,
    val agentId: Void?,
    val authSessionGeneration: BigInteger,
    val authSessionId: String,
    val capabilityId: String,
    val conversationFenceRevision: BigInteger?,
    val conversationId: String?,
    val deviceKeyGeneration: BigInteger,
    val deviceKeyId: String,
    val effectId: String,
    val executionFencingToken: String,
    val executionId: String,
    val expiresAt: String,
    val issuedAt: String,
    val maxAudioMilliseconds: BigInteger,
    val maxCostMicros: BigInteger,
    val maxTranscriptCharacters: BigInteger,
    val policyRevision: String,
    val pricingRevision: String,
    val requestHash: String,
    val resolvedModel: String,
    val userId: String,
    val workloadKind: String
)
