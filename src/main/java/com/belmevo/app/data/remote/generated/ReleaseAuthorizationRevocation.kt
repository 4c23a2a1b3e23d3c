/*
 * Carries a signed revocation of a release authorization, tied to it by authorizationId, with its
 * reason and time, and decodes one from JSON via FastClawNamedCodec.decodeNamed.
 */
package com.belmevo.app.data.remote.generated

data class ReleaseAuthorizationRevocation(
    val algorithm: String,
    val approverKeyId: String,
    val authorizationId: String,
    val reason: String,
    val revokedAt: String,
    val signature: String
) {
    companion object {
        fun decode(json: String): ReleaseAuthorizationRevocation {
            return FastClawNamedCodec.decodeNamed("ReleaseAuthorizationRevocation", json, ReleaseAuthorizationRevocation::class.java)
        }
    }
}
