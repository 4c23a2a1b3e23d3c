/*
 * Holds one engine execution receipt as immutable values; only abortEvidence,
 * contextRevisionAfter, finalResult and finishedAt are nullable, so all other fields are required.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

data class EngineExecutionReceipt(
    val abortEvidence: EngineExecutionReceiptAbortEvidence?,
    val acceptedAt: String,
    val contextRevisionAfter: String?,
    val contextRevisionBefore: String,
    val conversationFenceRevision: BigInteger,
    val effectIds: List<String>,
    val engineContextKey: String,
    val executionId: String,
    val fencingToken: String,
    val finalResult: FinalResultManifest?,
    val finishedAt: String?,
    val requestHash: String,
    val state: EngineExecutionReceiptState
) {
    companion object {
        /**
         * Hands the JSON, the type name and the target class to the shared named codec.
         */
        fun decode(json: String): EngineExecutionReceipt =
            FastClawNamedCodec.decodeNamed("EngineExecutionReceipt", json, EngineExecutionReceipt::class.java)
    }
}
