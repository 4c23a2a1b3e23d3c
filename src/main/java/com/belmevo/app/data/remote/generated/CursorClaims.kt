/*
 * Holds the claims tied to a stream cursor: user, auth session and device key with their
 * generations, revocation epoch, scope, protocol, version and position, built from JSON text.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class CursorClaims(
    val accountRevocationEpoch: BigInteger,
    val authSessionGeneration: BigInteger,
    val authSessionId: String,
    val deviceKeyGeneration: BigInteger,
    val deviceKeyId: String,
    val position: BigInteger,
    val protocol: String,
    val streamScope: String,
    val userId: String,
    val version: BigInteger
) {
    companion object {
        fun decode(json: String): CursorClaims = FastClawNamedCodec.decodeNamed("CursorClaims", json, CursorClaims::class.java)
    }
}
