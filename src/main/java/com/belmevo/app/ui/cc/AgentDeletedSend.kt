package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment

/**
 * A send the user deleted (or that could not be queued): its text and attachments go back to the
 * composer.
 */
data class AgentDeletedSend(
    val text: String,
    val attachments: List<PendingAttachment> = emptyList(),
)
