package com.belmevo.app.ui.grok

/**
 * A pending outgoing message with its attachments and an optional [failure] reason.
 */
data class GrokOutbox(
    val text: String,
    val attachments: List<GrokOutboxAttachment>,
    val failure: String? = null,
)
