/*
 * Holds decoded tool-execution capability claims: user, agent, conversation, turn, call and effect
 * identifiers, an approval binding, a target, an argument hash, and issue and expiry times kept as
 * unparsed strings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/**
 * The two BigInteger fields hold integers of any size, so a large epoch or fence revision cannot
 * overflow as a Long would.
 */
data class ToolExecutionCapabilityClaims(
    val accountRevocationEpoch: BigInteger,
    val agentId: String,
    val approval: ToolApprovalBinding,
    val callId: String,
    val canonicalArgsHash: String,
    val capabilityId: String,
    val conversationFenceRevision: BigInteger,
    val conversationId: String,
    val effectId: String,
    val executionFencingToken: String,
    val executionId: String,
    val expiresAt: String,
    val issuedAt: String,
    val keyId: String,
    val nonce: String,
    val policyRevision: String,
    val target: ToolExecutionTargetClaims,
    val toolName: String,
    val turnId: String,
    val userId: String
) {
    companion object {
        fun decode(json: String): ToolExecutionCapabilityClaims = FastClawNamedCodec.decodeNamed("ToolExecutionCapabilityClaims", json, ToolExecutionCapabilityClaims::class.java)
    }
}
