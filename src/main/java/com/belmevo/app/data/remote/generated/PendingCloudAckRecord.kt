/*
 * Holds one execution's result reference and hash with its pending-or-acked state. The ack-related
 * fields are nullable, while createdAt, executionId, finalResultRef and resultHash are required.
 * Decoding goes to FastClawNamedCodec.
 */
package com.belmevo.app.data.remote.generated

public data class PendingCloudAckRecord(
    val ackedAt: String?,
    val assistantMessageEventId: String?,
    val cloudCommitRecordId: String?,
    val createdAt: String,
    val executionId: String,
    val finalResultRef: String,
    val resultHash: String,
    val state: PendingCloudAckRecordState,
    val terminalEventId: String?,
) {
    public companion object {
        public fun decode(json: String): PendingCloudAckRecord =
            FastClawNamedCodec.decodeNamed("PendingCloudAckRecord", json, PendingCloudAckRecord::class.java)
    }
}
