/*
 * Maps local recording ids to their vault surfaces, omitting recordings whose lookup throws or
 * returns null.
 */
package com.belmevo.app.ui.settings

import com.belmevo.app.data.model.VoiceRecording

internal fun rebuildLocalSurfaces(
    local: List<VoiceRecording>,
    model: VoiceHistoryViewModel,
    owner: String,
): Map<String, String> = local.mapNotNull { recording ->
    val surface = runCatching { model.vault.surface(owner, recording.id) }.getOrNull()
    // Duplicate ids collapse in toMap, keeping the later surface.
    surface?.let { recording.id to it }
}.toMap()
