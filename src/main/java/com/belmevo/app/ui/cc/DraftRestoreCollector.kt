/*
 * Answers each draft-restore request by putting the failed send's payload and attachments back
 * into the composer through restoreFailedSend, then completing the request's result with what that
 * call returned.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.flow.FlowCollector

internal class DraftRestoreCollector(
    private val sentAttachments: LinkedHashMap<String, PendingAttachment>,
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val fieldState: MutableState<TextFieldValue>,
) : FlowCollector<AgentDraftRestore> {
    override suspend fun emit(value: AgentDraftRestore) {
        // The requester gets restoreFailedSend's own return value, not a fixed success flag.
        val restored = restoreFailedSend(
            sentAttachments, attachments, fieldState, value.payload, value.attachments,
        )
        // 将恢复结果回传给请求方。
        value.result.complete(restored)
    }
}
