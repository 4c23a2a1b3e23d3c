/*
 * Holds a final-result acknowledgement receipt: ids, hash and timestamp as strings plus a
 * disposition.
 */
package com.belmevo.app.data.remote.generated

/** Final-result acknowledgement receipt. */
data class FinalResultAckReceipt(
    val ackedAt: String,
    val assistantMessageEventId: String,
    val cloudCommitRecordId: String,
    val disposition: FinalResultAckReceiptDisposition,
    val executionId: String,
    val resultHash: String,
    val terminalEventId: String,
    val turnId: String,
) {
    companion object {
        /**
         * Passes this type's name, the raw JSON and this class to the shared named codec.
         */
        fun decode(json: String): FinalResultAckReceipt =
            FastClawNamedCodec.decodeNamed("FinalResultAckReceipt", json, FinalResultAckReceipt::class.java)
    }
}
