/*
 * Turns save error codes into user-facing messages on the view model. A null code leaves the
 * current error unchanged, and any code not listed is shown as sync pending.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.FlowCollector

private class SaveErrorCollector(
    private val model: VoiceHistoryViewModel,
) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        val error = value ?: return
        model.mutableError.value =
            when (error) {
                "local_save_failed", "audio_missing" -> L10n.voiceHistSaveFailed
                "storage_full" -> L10n.voiceHistStorageFull
                else -> L10n.voiceHistSyncPending
            }
    }
}
