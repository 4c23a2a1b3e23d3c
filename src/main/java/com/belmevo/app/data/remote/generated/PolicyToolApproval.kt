/*
 * Describes one tool-call approval tied to a user, conversation, turn and call, with its argument
 * hash, validity window and policy engine identity. The policy approval revision and the two
 * generation counters are BigInteger, so they can hold values beyond Long range. Decoding goes to
 * FastClawNamedCodec with the type name.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

public data class PolicyToolApproval(
    val approvalId: String,
    val callId: String,
    val canonicalArgsHash: String,
    val conversationId: String,
    val decisionHash: String,
    val expiresAt: String,
    val issuedAt: String,
    val policyApprovalRevision: BigInteger,
    val policyApprovalRevocationGeneration: BigInteger,
    val policyEngineIdentityGeneration: BigInteger,
    val policyEnginePrincipal: String,
    val policyRevision: String,
    val scope: String,
    val toolName: String,
    val turnId: String,
    val userId: String,
) {
    public companion object {
        public fun decode(json: String): PolicyToolApproval =
            FastClawNamedCodec.decodeNamed("PolicyToolApproval", json, PolicyToolApproval::class.java)
    }
}
