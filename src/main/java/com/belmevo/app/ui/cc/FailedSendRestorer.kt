/*
 * Refills the composer from a failed send's text alone, sharing state with DraftRestoreCollector
 * but passing no attachment list, so restoreFailedSend uses its default for that parameter and
 * nothing is reported back.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.text.input.TextFieldValue
import com.belmevo.app.ui.chat.PendingAttachment
import kotlinx.coroutines.flow.FlowCollector

internal class FailedSendRestorer(
    private val sentAttachments: LinkedHashMap<String, PendingAttachment>,
    private val attachments: SnapshotStateList<PendingAttachment>,
    private val fieldState: MutableState<TextFieldValue>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        restoreFailedSend(sentAttachments, attachments, fieldState, value)
    }
}
