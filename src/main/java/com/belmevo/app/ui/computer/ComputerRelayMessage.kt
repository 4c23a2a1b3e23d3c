package com.belmevo.app.ui.computer

/** 远程消息完整信封。 */
data class ComputerRelayMessage(
    val id: String,
    val role: String,
    val text: String,
    val card: String? = null,
    val linkJson: String? = null,
    val images: List<ComputerPaperImage> = emptyList(),
    val sentAt: Long? = null
)
