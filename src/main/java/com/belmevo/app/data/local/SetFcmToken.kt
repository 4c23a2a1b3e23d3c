/*
 * Writes the given FCM token under FCM_TOKEN, replacing any earlier value.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.MutablePreferences
import com.belmevo.app.data.local.PreferencesManager.Companion.FCM_TOKEN

internal fun MutablePreferences.setFcmToken(token: String) { set(FCM_TOKEN, token) }
