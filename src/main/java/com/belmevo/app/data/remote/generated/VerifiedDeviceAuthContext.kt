/*
 * Holds a verified device's auth context, decoded from JSON through the named codec under its type
 * name. Epochs and generations are BigInteger, so values beyond the Long range can still be read.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class VerifiedDeviceAuthContext(
    val accountRevocationEpoch: BigInteger,
    val assurance: VerifiedDeviceAuthContextAssurance,
    val authSessionGeneration: BigInteger,
    val authSessionId: String,
    val deviceKeyGeneration: BigInteger,
    val deviceKeyId: String,
    val userId: String
) {
    companion object {
        fun decode(json: String): VerifiedDeviceAuthContext {
            return FastClawNamedCodec.decodeNamed("VerifiedDeviceAuthContext", json, VerifiedDeviceAuthContext::class.java)
        }
    }
}
