/*
 * Wraps exactly one cloud-commit proof as the request body; decode builds it from JSON through the
 * shared named codec.
 */
package com.belmevo.app.data.remote.generated

/** Final-result acknowledgement carrying the cloud-commit proof. */
data class FinalResultAckRequest(
    val proof: FinalResultCloudCommitProof,
) {
    companion object {
        fun decode(json: String): FinalResultAckRequest =
            FastClawNamedCodec.decodeNamed("FinalResultAckRequest", json, FinalResultAckRequest::class.java)
    }
}
