/*
 * Writes the language string under LANGUAGE without checking its contents.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.LANGUAGE

internal fun MutablePreferences.setLanguage(lang: String) { set(LANGUAGE, lang) }
