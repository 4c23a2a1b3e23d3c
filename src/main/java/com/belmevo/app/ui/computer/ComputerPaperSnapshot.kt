package com.belmevo.app.ui.computer

/**
 * 供 UI 使用的不可变快照
 */
data class ComputerPaperSnapshot(
    val sessionId: String,
    val revision: Int,
    // 范围为原始列表 [positionOffset .. positionOffset + messages.size)
    val messages: List<ComputerRelayMessage>,
    val queued: Int,
    val capabilityLimit: ComputerCapabilityLimit?,
    val sending: Boolean,
    val pendingApproval: ComputerPendingApproval? = null,
    // applyEvent 传入切片在真实列表中的起点
    val positionOffset: Int = 0,
)
