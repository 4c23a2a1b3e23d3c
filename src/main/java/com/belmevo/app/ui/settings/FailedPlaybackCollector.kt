/*
 * Handles ids of recordings whose playback failed. If an id matches a current entry, it records
 * the id and shows a retry error. Ids with no match are ignored.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.FlowCollector

private class FailedPlaybackCollector(
    private val model: VoiceHistoryViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.mutableEntries.value.firstOrNull { it.id == value }?.id?.let { id ->
            model.failedPlaybackId = id
            model.mutableError.value = L10n.Media.audioFailedRetry
        }
    }
}
