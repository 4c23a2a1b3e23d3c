/*
 * Renders one PiPaperRow by copying its fields into a ManagedAgentTranscriptItem and drawing that
 * item with ManagedAgentTranscriptRow, using the display name Pi and the given control scope.
 */
package com.belmevo.app.ui.pi

import androidx.compose.runtime.Composable

import com.belmevo.app.ui.chat.ManagedAgentTranscriptItem
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRole
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRow

@Composable
internal fun PiScreenItemContent(
    row: PiPaperRow,
    controlScope: String
) {
    ManagedAgentTranscriptRow(
        item = ManagedAgentTranscriptItem(
            id = row.id,
            role = ManagedAgentTranscriptRole.fromWire(row.role),
            text = row.text,
            title = row.title,
            detail = row.detail,
            imageBase64 = row.imageBase64,
            imageMimeType = row.imageMimeType,
            isStreaming = row.isStreaming,
            sentAt = row.sentAt,
            targetDelivered = row.targetDelivered
        ),
        displayName = "Pi",
        controlScope = controlScope
    )
}
