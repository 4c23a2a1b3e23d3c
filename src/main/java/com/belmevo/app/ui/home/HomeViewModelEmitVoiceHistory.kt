package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

/**
 * Caps the history at 100 entries, twice the limit in emitRecentVoice.
 */
private suspend fun FlowCollector<Any?>.emitVoiceHistory(model: HomeViewModel, key: String) {
    // "none" selects no history, so an empty list is emitted instead of querying
    emitAll(
        if (key == "none") flowOf(emptyList<Nothing>())
        else model.voiceDao.getRecent(key, 100),
    )
}
