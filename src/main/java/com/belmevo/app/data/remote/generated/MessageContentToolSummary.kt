/*
 * Payload of a tool_summary part, naming the call, its title and its outcome.
 */
package com.belmevo.app.data.remote.generated

data class MessageContentToolSummary(
    val callId: String,
    val kind: String,
    val outcome: String,
    val title: String
)
