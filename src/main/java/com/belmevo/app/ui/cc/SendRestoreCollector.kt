/*
 * Puts a deleted send's text and attachments back into the composer, calling restoreIntoComposer
 * directly with the event's own attachments and leaving the sent-attachment table untouched,
 * unlike the failed-send restorers.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.flow.FlowCollector

internal class SendRestoreCollector(
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val fieldState: MutableState<TextFieldValue>,
) : FlowCollector<AgentDeletedSend> {
    override suspend fun emit(value: AgentDeletedSend) {
        restoreIntoComposer(
            attachments = attachments,
            fieldState = fieldState,
            text = value.text,
            restoredAttachments = value.attachments,
        )
    }
}
