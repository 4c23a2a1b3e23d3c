package com.belmevo.app.ui.grok

import com.belmevo.app.ui.chat.PendingAttachment

/** 要恢复的草稿：文字与附件一起回填。 */
data class GrokDraftRestore(
    val text: String,
    val attachments: List<PendingAttachment> = emptyList(),
)
