package com.belmevo.app.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Stores each emitted hardware id as the takeover-timeout id. */
internal class TakeoverTimeoutCollector(
    private val takeoverTimeoutHwId: MutableState<String>
) : FlowCollector<String> {
    /**
     * Each emission overwrites the previous id, so only the latest is kept.
     */
    override suspend fun emit(value: String) { takeoverTimeoutHwId.value = value }
}
