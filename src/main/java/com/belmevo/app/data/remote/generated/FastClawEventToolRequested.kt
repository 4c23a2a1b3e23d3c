/*
 * Pairs a requested tool call with its event kind string.
 */
package com.belmevo.app.data.remote.generated

data class FastClawEventToolRequested(
    val call: ToolCall,
    val kind: String
)
