package com.belmevo.app.ui.grok

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue

import com.belmevo.app.ui.cc.AgentSendFailurePolicy
import com.belmevo.app.ui.chat.PendingAttachment

import kotlinx.coroutines.flow.FlowCollector

/** Restores a draft into the composer: merges its text and adds attachments not already present. */
internal class GrokDraftRestoreCollector(
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val fieldState: MutableState<TextFieldValue>,
) : FlowCollector<GrokDraftRestore> {
    override suspend fun emit(restore: GrokDraftRestore) {
        // The new text comes from composerAfterDelete, which is given both the restored text and
        // the current field text.
        setFieldText(
            fieldState,
            AgentSendFailurePolicy.composerAfterDelete(restore.text, fieldState.value.text),
        )
        // Attachments whose id is already in the composer are skipped, so repeated restores don't
        // duplicate them.
        attachments.addAll(
            restore.attachments.filter { candidate -> attachments.none { it.id == candidate.id } },
        )
    }
}

/** Replaces the composer text and puts the cursor at its end. */
private fun setFieldText(fieldState: MutableState<TextFieldValue>, text: String) {
    fieldState.value = TextFieldValue(text, TextRange(text.length))
}
