/*
 * Stores the connection URL, instance type and subdomain from the given credentials in a single
 * preferences edit.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

import com.belmevo.app.data.model.ConnectionCredentials

internal suspend fun saveCredentials(prefs: MutablePreferences, creds: ConnectionCredentials) {
    prefs[PreferencesManager.CREDS_WS_URL] = creds.wsUrl
    // token은 디스크에 저장하지 않고, 남아 있던 값은 지운다.
    prefs.remove(PreferencesManager.CREDS_TOKEN)
    // These fields are overwritten on each save, so earlier values are never merged with new ones.
    prefs[PreferencesManager.CREDS_INSTANCE_TYPE] = creds.instanceType
    prefs[PreferencesManager.CREDS_SUBDOMAIN] = creds.subdomain
}
