/*
 * Maps local recording ids to their vault sources, omitting recordings whose lookup throws or
 * returns null.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording

internal fun rebuildLocalSources(
    local: List<VoiceRecording>,
    model: VoiceHistoryViewModel,
    owner: String,
): Map<String, String> = local.mapNotNull { recording ->
    val source = runCatching { model.vault.source(owner, recording.id) }.getOrNull()
    // Duplicate ids collapse in toMap, keeping the later source.
    source?.let { recording.id to it }
}.toMap()
