package com.belmevo.app.ui.computer

/** 计算机会话事件。 */
data class ComputerRelayEvent(
    val kind: String,
    val sessionId: String,
    val revision: Int,
    val text: String,
    val tools: List<String>,
    val queued: Int,
    val capabilityLimit: ComputerCapabilityLimit?,
    val messages: List<ComputerRelayMessage>? = null,
    val interactionJson: String? = null
)
