/*
 * Backs a notifications settings screen by combining three sources of state. The push preference
 * is read from PreferencesManager as a flow, and the OS permission is a cached snapshot that
 * callers refresh. Two per-category toggles live in a private SharedPreferences file. Toggle
 * setters update their in-memory flow before persisting.
 */
package com.belmevo.app.ui.settings

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.service.NotificationPromptManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class NotificationsSectionViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val prefs: PreferencesManager,
    private val notificationPromptManager: NotificationPromptManager,
) : ViewModel() {

    /**
     * A stored null counts as enabled, and the flow reads true until the first value arrives;
     * Lazily starts collecting at the first subscriber and keeps collecting for the ViewModel's
     * lifetime.
     */
    val pushPreference: StateFlow<Boolean> = prefs.notificationsEnabled
        .map { it != false }
        .stateIn(viewModelScope, SharingStarted.Lazily, true)

    /**
     * The same flow under a second name; setPushEnabled is its matching setter.
     */
    val pushEnabled: StateFlow<Boolean> = pushPreference

    /**
     * Read once at construction, it changes only when refreshAuthorization or onPermissionGranted
     * runs.
     */
    private val _osAuthorized = MutableStateFlow(notificationPromptManager.isPermissionGranted)
    val osAuthorized: StateFlow<Boolean> = _osAuthorized.asStateFlow()

    private val notificationPrefs =
        context.getSharedPreferences("notification_preferences", Context.MODE_PRIVATE)

    /**
     * Both categories default to on when no value has been saved.
     */
    private val _agentReplies = MutableStateFlow(notificationPrefs.getBoolean("agentReplies", true))
    val agentReplies: StateFlow<Boolean> = _agentReplies.asStateFlow()

    private val _systemAlerts = MutableStateFlow(notificationPrefs.getBoolean("systemAlerts", true))
    val systemAlerts: StateFlow<Boolean> = _systemAlerts.asStateFlow()

    fun refreshAuthorization() {
        _osAuthorized.value = notificationPromptManager.isPermissionGranted
        viewModelScope.launch { notificationPromptManager.registerTokenIfNeeded() }
    }

    fun setPushPreference(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setNotificationsEnabled(enabled)
        }
    }

    fun setPushEnabled(enabled: Boolean) = setPushPreference(enabled)

    fun markPrompted() {
        viewModelScope.launch {
            notificationPromptManager.markPrompted()
        }
    }

    fun onPermissionGranted() {
        // Set synchronously so the UI updates before the coroutine persists the preference and
        // registers the token.
        _osAuthorized.value = true
        viewModelScope.launch {
            prefs.setNotificationsEnabled(true)
            notificationPromptManager.registerTokenIfNeeded()
        }
    }

    fun setAgentReplies(enabled: Boolean) {
        _agentReplies.value = enabled
        // apply() writes in the background; the flow already holds the new value.
        notificationPrefs.edit().putBoolean("agentReplies", enabled).apply()
    }

    fun setSystemAlerts(enabled: Boolean) {
        _systemAlerts.value = enabled
        notificationPrefs.edit().putBoolean("systemAlerts", enabled).apply()
    }
}
