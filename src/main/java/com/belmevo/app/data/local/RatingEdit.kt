/*
 * Writes a rating status and its pending-since time under caller-supplied keys, each handled
 * separately, so a null value removes only its own key.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.applyRating(
    stored: String?,
    statusKey: Preferences.Key<String>,
    pendingSince: Long?,
    sinceKey: Preferences.Key<Long>,
) {
    if (stored == null) {
        remove(statusKey)
    } else {
        set(statusKey, stored)
    }
    if (pendingSince == null) {
        remove(sinceKey)
    } else {
        set(sinceKey, pendingSince)
    }
}
