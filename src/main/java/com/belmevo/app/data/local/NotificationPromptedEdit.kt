/*
 * Writes the notification-prompted flag into a mutable preferences edit, replacing any earlier
 * value.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.applyNotificationPrompted(prompted: Boolean) =
    set(PreferencesManager.NOTIFICATION_PROMPTED, prompted)
