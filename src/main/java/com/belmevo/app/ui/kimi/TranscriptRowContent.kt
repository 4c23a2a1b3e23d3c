/*
 * Renders the KimiPaperRow at a given index by copying its fields into a
 * ManagedAgentTranscriptItem and drawing it with ManagedAgentTranscriptRow, labelled with the
 * store's engine title and given controlScope.
 */
package com.belmevo.app.ui.kimi

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.chat.ManagedAgentTranscriptItem
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRole
import com.belmevo.app.ui.chat.ManagedAgentTranscriptRow

internal class TranscriptRowContent(
    private val items: List<KimiPaperRow>,
    private val store: KimiStore,
    private val controlScope: String
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        ManagedAgentTranscriptRow(
            ManagedAgentTranscriptItem(
                id = row.id,
                role = ManagedAgentTranscriptRole.fromWire(row.role),
                text = row.text,
                title = row.title,
                detail = row.detail,
                imageBase64 = row.image,
                sentAt = row.sentAt,
                targetDelivered = row.targetDelivered
            ),
            displayName = store.engine.title,
            controlScope = controlScope
        )
    }
}
