/*
 * Gives a status label to each local recording whose audio file is missing or whose vault sync is
 * pending; other recordings get no entry.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.util.L10n
import java.io.File

internal fun rebuildStatuses(
    local: List<VoiceRecording>,
    model: VoiceHistoryViewModel,
    owner: String,
): Map<String, String> = local.mapNotNull { recording ->
    val id = recording.id
    // A missing file wins, so pending is only checked for files that exist.
    when {
        !File(recording.audioPath).isFile -> id to L10n.voiceHistSaveFailed
        model.vault.pending(owner, recording) -> id to L10n.voiceHistSyncPending
        else -> null
    }
}.toMap()
