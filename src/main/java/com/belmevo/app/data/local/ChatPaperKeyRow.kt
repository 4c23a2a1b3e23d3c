package com.belmevo.app.data.local

/** Key-only row: timestamp and message id, no message body. */
data class ChatPaperKeyRow(
    val timestamp: Long,
    val messageId: String,
)
