/*
 * Only id, role and text are required; card, errorInfo, linkJson and sentAt default to null, and
 * images to empty.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.data.model.ComputerErrorInfo

data class ComputerChatMessage(
    val id: String,
    val role: String,
    val text: String,
    val card: String? = null,
    val errorInfo: ComputerErrorInfo? = null,
    val linkJson: String? = null,
    val images: List<ComputerPaperImage> = emptyList(),
    val sentAt: Long? = null
)
