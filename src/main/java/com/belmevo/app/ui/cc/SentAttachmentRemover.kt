/*
 * Keeps the sent-attachment table in step with emitted text by splitting it through
 * AgentComposerRestorePolicy and dropping each link's URL key.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.flow.FlowCollector

// 文本中出现的链接对应的附件从已发送附件表中移除。
internal class SentAttachmentRemover(
    private val sentAttachments: LinkedHashMap<String, PendingAttachment>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val (_, links) = AgentComposerRestorePolicy.split(value)
        // A URL that is not in the table is ignored.
        links.forEach { sentAttachments.remove(it.url) }
    }
}
