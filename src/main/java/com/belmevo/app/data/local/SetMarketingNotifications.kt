/*
 * Saves the marketing notification opt-in under MARKETING_NOTIFICATIONS; opting out is stored as
 * false, not removed.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.MARKETING_NOTIFICATIONS

internal fun MutablePreferences.setMarketingNotifications(optIn: Boolean) { set(MARKETING_NOTIFICATIONS, optIn) }
