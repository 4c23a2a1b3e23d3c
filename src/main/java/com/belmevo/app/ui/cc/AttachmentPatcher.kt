/*
 * Wraps the composer's attachment list as a plain (id, transform) function, so code holding only a
 * callback can rewrite one attachment by id.
 */
package com.belmevo.app.ui.cc

import androidx.compose.runtime.snapshots.SnapshotStateList
import com.belmevo.app.ui.chat.PendingAttachment

internal class AttachmentPatcher(
    private val attachments: SnapshotStateList<PendingAttachment>,
) : (String, (PendingAttachment) -> PendingAttachment) -> Unit {
    override fun invoke(id: String, transform: (PendingAttachment) -> PendingAttachment) {
        patchAttachment(attachments, id, transform)
    }
}
