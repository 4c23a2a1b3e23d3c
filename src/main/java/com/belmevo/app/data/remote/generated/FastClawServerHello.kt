/*
 * Models the server hello, carrying the selected version, connection and cursor identifiers,
 * heartbeat interval, advertised limits and resume outcome, with timestamps kept as raw strings.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class FastClawServerHello(
    val capabilities: List<String>,
    val connectionId: String,
    val cursor: String,
    val heartbeatSeconds: BigInteger,
    val limits: FastClawAdvertisedLimits,
    val limitsRevision: String,
    val protocol: String,
    val resume: FastClawServerHelloResume,
    val selectedVersion: BigInteger,
    val serverTime: String,
    val streamExpiresAt: String
) {
    companion object {
        fun decode(json: String): FastClawServerHello {
            // Parsing goes through the shared codec, which takes this type's name and class.
            return FastClawNamedCodec.decodeNamed("FastClawServerHello", json, FastClawServerHello::class.java)
        }
    }
}
