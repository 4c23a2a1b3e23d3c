/*
 * Writes the text scale level string into a preferences edit unchecked, as given.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyTextScale(level: String) =
    set(PreferencesManager.TEXT_SCALE, level)
