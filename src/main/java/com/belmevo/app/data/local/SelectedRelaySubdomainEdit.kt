/*
 * Stores the chosen relay subdomain in a preferences edit, or removes the key when given null,
 * empty or whitespace-only text.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applySelectedRelaySubdomain(
    subdomain: String?,
) {
    if (subdomain.isNullOrBlank()) {
        remove(PreferencesManager.SELECTED_RELAY_SUBDOMAIN)
        return
    }
    set(PreferencesManager.SELECTED_RELAY_SUBDOMAIN, subdomain)
}
