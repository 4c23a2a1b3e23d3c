/*
 * Carries a release authorization's hashes, timestamps, gate and signature as strings, and decodes
 * one from JSON through FastClawNamedCodec.decodeNamed under the name "ReleaseAuthorization".
 */
package com.belmevo.app.data.remote.generated

/**
 * Signed beta/stable release authorization material.
 */
data class ReleaseAuthorization(
    val algorithm: String,
    val appHash: String,
    val approvedAt: String,
    val approverKeyId: String,
    val authorizationId: String,
    val configHash: String,
    val contractHash: String,
    val engineHash: String,
    val evidenceSha256: String,
    val expiresAt: String,
    val gateId: ReleaseAuthorizationGateId,
    val limitsHash: String,
    val serverHash: String,
    val signature: String
) {
    companion object {
        fun decode(json: String): ReleaseAuthorization {
            // The decoded value is returned as is, with no signature, expiry or hash checks in
            // this method.
            return FastClawNamedCodec.decodeNamed("ReleaseAuthorization", json, ReleaseAuthorization::class.java)
        }
    }
}
