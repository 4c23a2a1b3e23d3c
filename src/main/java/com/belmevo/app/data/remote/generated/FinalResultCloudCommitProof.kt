/*
 * Carries a cloud-commit proof for one final result: the same execution, turn, event,
 * commit-record and hash identifiers the receipt holds, plus algorithm, key id, nonce, domain,
 * authenticator and commit time as strings. The version is an arbitrary-size integer.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

/** Final-result cloud-commit proof. */
data class FinalResultCloudCommitProof(
    val algorithm: String,
    val assistantMessageEventId: String,
    val authenticator: String,
    val cloudCommitRecordId: String,
    val committedAt: String,
    val domain: String,
    val executionId: String,
    val keyId: String,
    val nonce: String,
    val resultHash: String,
    val terminalEventId: String,
    val turnId: String,
    val version: BigInteger,
) {
    companion object {
        fun decode(json: String): FinalResultCloudCommitProof =
            FastClawNamedCodec.decodeNamed("FinalResultCloudCommitProof", json, FinalResultCloudCommitProof::class.java)
    }
}
