/*
 * Stores the JSON text under CURSOR_MODELS_CACHE; null or blank input deletes the cached entry
 * instead of storing it.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.CURSOR_MODELS_CACHE

internal fun MutablePreferences.setCursorModelsCache(json: String?) {
    if (json.isNullOrBlank()) remove(CURSOR_MODELS_CACHE) else set(CURSOR_MODELS_CACHE, json)
}
