/*
 * Holds a tool-execution receipt that ties call, capability, effect and execution identifiers to a
 * decision hash, a disposition and an outcome; resultHash may be null.
 */
package com.belmevo.app.data.remote.generated

data class ToolExecutionReceipt(
    val callId: String,
    val capabilityId: String,
    val decisionHash: String,
    val disposition: ToolExecutionReceiptDisposition,
    val effectId: String,
    val executionId: String,
    val outcome: ToolExecutionReceiptOutcome,
    val resultHash: String?
) {
    companion object {
        fun decode(json: String): ToolExecutionReceipt = FastClawNamedCodec.decodeNamed("ToolExecutionReceipt", json, ToolExecutionReceipt::class.java)
    }
}
