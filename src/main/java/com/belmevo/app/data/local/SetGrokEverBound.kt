/*
 * Records the GROK_EVER_BOUND flag; false is written as a value, not removed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.GROK_EVER_BOUND

internal fun MutablePreferences.setGrokEverBound(bound: Boolean) { set(GROK_EVER_BOUND, bound) }
