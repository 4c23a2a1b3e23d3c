/*
 * Carries an approve-once or deny decision for one tool call, with its argument hash, counter,
 * nonce, expiry and protocol version.
 */
package com.belmevo.app.data.remote.generated

import java.math.BigInteger

@Suppress("unused")
data class ToolApprovalPayload(
  val callId: String,
  val canonicalArgsHash: String,
  val counter: BigInteger,
  val decision: ToolApprovalPayloadDecision,
  val expiresAt: String,
  val nonce: String,
  val protocolVersion: BigInteger,
  val requestId: String
) {
  companion object {
    /**
     * Parses JSON, passing this type's own name along.
     */
    fun decode(json: String): ToolApprovalPayload = FastClawNamedCodec.decodeNamed("ToolApprovalPayload", json, ToolApprovalPayload::class.java)
  }
}
