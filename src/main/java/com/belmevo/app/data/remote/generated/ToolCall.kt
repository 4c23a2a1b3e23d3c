/*
 * Describes a tool call in a conversation turn, with summary, risk level, expiry and an optional
 * target device; decode parses it from JSON.
 */
package com.belmevo.app.data.remote.generated

@Suppress("unused")
data class ToolCall(
  val callId: String,
  val canonicalArgsHash: String,
  val conversationId: String,
  val displaySummary: String,
  val executionTargetDeviceId: String?,
  val expiresAt: String,
  val risk: ToolCallRisk,
  val toolName: String,
  val turnId: String
) {
  companion object {
    fun decode(json: String): ToolCall = FastClawNamedCodec.decodeNamed("ToolCall", json, ToolCall::class.java)
  }
}
