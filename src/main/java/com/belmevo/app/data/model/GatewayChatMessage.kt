package com.belmevo.app.data.model

// ─── 实时对话消息 ───

data class GatewayChatMessage(
    val role: String,
    val content: String,
    val timestamp: Long = System.currentTimeMillis(),
    val sessionKey: String = "main",
    val messageId: String? = null
)
