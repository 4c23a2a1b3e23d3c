/*
 * Classifies transcript entries by speaker or kind and marks which kinds collapse to a short
 * preview until expanded.
 */
package com.belmevo.app.ui.chat

internal enum class ManagedAgentTranscriptRole {
  USER,
  ASSISTANT,
  THOUGHT,
  TOOL,
  STATUS,
  ACTIVITY,
  ;

  val isFoldable: Boolean
    get() = this == THOUGHT || this == TOOL || this == ACTIVITY

  companion object {
    /**
     * Several wire spellings, including chunk and update variants, map onto one role; any
     * unrecognized value falls back to ACTIVITY.
     */
    fun fromWire(value: String): ManagedAgentTranscriptRole =
      when (value) {
        "user_message", "user_message_chunk", "user" -> USER
        "agent_message", "agent_message_chunk", "assistant" -> ASSISTANT
        "agent_thought_chunk", "thought", "thinking" -> THOUGHT
        "tool_call", "tool_call_update", "tool", "tool_result", "toolResult" -> TOOL
        "delivery", "error", "status" -> STATUS
        else -> ACTIVITY
      }
  }
}
