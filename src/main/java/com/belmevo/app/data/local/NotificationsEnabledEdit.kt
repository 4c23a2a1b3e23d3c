/*
 * Writes the notifications-enabled flag into a mutable preferences edit, replacing any earlier
 * value.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyNotificationsEnabled(enabled: Boolean) =
    set(PreferencesManager.NOTIFICATIONS_ENABLED, enabled)
