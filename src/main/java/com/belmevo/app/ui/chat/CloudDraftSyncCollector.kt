/*
 * For each emitted string, whose value is unused, syncs the cloud draft, resets catch-up, then
 * requests catch-up again.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector

internal class CloudDraftSyncCollector(
    private val model: ChatViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.synchronizeCloudDraft()
        model.resetCloudCatchUp()
        model.requestCloudHistoryCatchUp()
    }
}
