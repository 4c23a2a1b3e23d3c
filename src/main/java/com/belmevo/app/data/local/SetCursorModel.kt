/*
 * Stores the model ID under CURSOR_MODEL; null, empty or whitespace-only IDs remove the entry
 * instead.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.CURSOR_MODEL

internal fun MutablePreferences.setCursorModel(id: String?) {
    if (id.isNullOrBlank()) remove(CURSOR_MODEL) else set(CURSOR_MODEL, id)
}
