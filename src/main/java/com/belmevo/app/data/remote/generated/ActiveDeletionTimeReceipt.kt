/*
 * Holds a deletion-time receipt decoded from JSON: timestamps, hashes and the signature stay as
 * raw strings, while tombstoneRevision and version are BigInteger so counters of any size fit.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class ActiveDeletionTimeReceipt(
    val algorithm: String,
    val backupExpiresAt: String,
    val conversationId: String,
    val domain: String,
    val keyId: String,
    val requestBindingHash: String,
    val serverIssuedAt: String,
    val signature: String,
    val state: String,
    val tombstoneRevision: BigInteger,
    val userId: String,
    val validUntil: String,
    val version: BigInteger
) {
    companion object {
        /**
         * Passes this type's name, the raw JSON and the class to FastClawNamedCodec and returns
         * what it builds.
         */
        fun decode(json: String): ActiveDeletionTimeReceipt =
            FastClawNamedCodec.decodeNamed(
                "ActiveDeletionTimeReceipt",
                json,
                ActiveDeletionTimeReceipt::class.java
            )
    }
}
