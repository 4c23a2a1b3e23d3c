/*
 * Loads an owner's saved cloud history as a JSON array, or returns null when nothing is stored.
 */
package com.belmevo.app.ui.settings

import org.json.JSONArray

private class LoadCloudHistory(
    private val model: VoiceHistoryViewModel,
    private val owner: String,
) {
    suspend operator fun invoke(): JSONArray? = model.vault.loadCloud(owner)?.let(::JSONArray)
}
