/*
 * Maps each local recording id to its vault source, keeping only sources the live-history policy
 * marks for the live-input badge.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording
import com.belmevo.app.voice.LiveVoiceHistoryPolicy

/**
 * A throwing source lookup just skips that recording.
 */
internal fun rebuildLiveLocal(
    local: List<VoiceRecording>,
    model: VoiceHistoryViewModel,
    owner: String,
): Map<String, String> = local.mapNotNull { recording ->
    runCatching { model.vault.source(owner, recording.id) }
        .getOrNull()
        ?.takeIf(LiveVoiceHistoryPolicy::usesLiveInputBadge)
        ?.let { recording.id to it }
}.toMap()
