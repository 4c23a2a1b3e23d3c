/*
 * Holds an approval challenge decoded from JSON, with expectedCounter as a BigInteger so no
 * counter value overflows.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ApprovalChallenge(
    val callId: String,
    val canonicalArgsHash: String,
    val expectedCounter: BigInteger,
    val expiresAt: String,
    val keyId: String,
    val nonce: String
) {
    companion object {
        /**
         * Delegates to the shared named codec under this type's name.
         */
        fun decode(json: String): ApprovalChallenge =
            FastClawNamedCodec.decodeNamed(
                "ApprovalChallenge",
                json,
                ApprovalChallenge::class.java
            )
    }
}
