/*
 * Holds one spend capability as an immutable value, with counters and cost as BigInteger and
 * timestamps kept as strings. Its decode builds an instance from JSON through a shared named
 * codec.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class SpendCapabilityBase(
    val accountRevocationEpoch: BigInteger,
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
    val policyRevision: String,
    val pricingRevision: String,
    val requestHash: String,
    val userId: String,
) {
    companion object {
        /**
         * Passes this type's name and class to the shared codec, so how the JSON is read is
         * decided there.
         */
        fun decode(json: String): SpendCapabilityBase = FastClawNamedCodec.decodeNamed("SpendCapabilityBase", json, SpendCapabilityBase::class.java)
    }
}
