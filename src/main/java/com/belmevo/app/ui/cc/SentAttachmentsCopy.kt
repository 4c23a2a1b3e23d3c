package com.belmevo.app.ui.cc

import com.belmevo.app.ui.chat.PendingAttachment

/**
 * Maps sent composer attachments to copies whose thumbnail is chosen by
 * [AgentComposerRestorePolicy.restoreThumbnail]; all other fields are kept.
 */
internal fun copyWithRestoredThumbnails(
    sent: List<PendingAttachment>,
): List<PendingAttachment> = sent.map { s ->
    s.copy(
        bytes = AgentComposerRestorePolicy.restoreThumbnail(s),
    )
}
