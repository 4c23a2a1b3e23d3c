/*
 * Holds the claims of a spend capability for one agent turn as an immutable value, with cost and
 * token limits and times kept as strings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * Equality and hashing use every field; only the conversation fields may be null, and BigInteger
 * counters have no fixed upper bound.
 */
data class SpendCapabilityClaimsAgentTurn(
    val accountRevocationEpoch: BigInteger,
    val agentId: String,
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
    val maxCostMicros: BigInteger,
    val maxInputTokens: BigInteger,
    val maxOutputTokens: BigInteger,
    val policyRevision: String,
    val pricingRevision: String,
    val requestHash: String,
    val resolvedModel: String,
    val userId: String,
    val workloadKind: String
)
