package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AppDatabase
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.L10n
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsViewModel : ViewModel() {
    private val auth = SupabaseAuth.getInstance()
    private val api = QuanemexCloudAPI.getInstance()
    private val prefs = PreferencesManager.getInstance()
    private val chatMessageDao: ChatMessageDao = AppDatabase.getInstance().chatMessageDao()
    private val e2eKeyStore = E2EKeyStore.getInstance()
    private var e2eBridgeRegistrationJob: Job? = null

    val e2eEnabled: StateFlow<Boolean> = e2eKeyStore.e2eEnabled

    private val _e2eBridgeUpgradeReady = MutableStateFlow(false)
    val e2eBridgeUpgradeReady: StateFlow<Boolean> = _e2eBridgeUpgradeReady
    private val _e2eBridgeUpgradeChecking = MutableStateFlow(false)
    val e2eBridgeUpgradeChecking: StateFlow<Boolean> = _e2eBridgeUpgradeChecking

    private val _isLoading = MutableStateFlow(false)
    private val _statusMessage = MutableStateFlow<String?>(null)

    private var statusDismissJob: Job? = null

    fun setDeveloperMode(enabled: Boolean) {
        viewModelScope.launch { prefs.setDeveloperMode(enabled) }
    }

    fun setE2eEnabled(enabled: Boolean) {
        viewModelScope.launch {
            prefs.setE2eEnabled(enabled)
            if (!enabled) {
                // Stops any running registration before the keys are cleared, so the publishing
                // job is not left running while keys are removed.
                e2eBridgeRegistrationJob?.cancel()
                e2eKeyStore.clearE2eKeys()
                _e2eBridgeUpgradeReady.value = false
                _e2eBridgeUpgradeChecking.value = false
                return@launch
            }

            // All three agent keys must exist locally. If any one is missing, the keys are
            // published again even when the server already reports the bridge as ready.
            val missingRequiredPrivateKey = !e2eKeyStore.hasDeviceKeys() ||
                e2eKeyStore.getFingerprint("cc") == null ||
                e2eKeyStore.getFingerprint("codex") == null ||
                e2eKeyStore.getFingerprint("cursor") == null
            val remoteRegistered = api.isE2EBridgeReady()
            if (!remoteRegistered || missingRequiredPrivateKey) {
                prepareE2eBridgeUpgrade()
            } else {
                _e2eBridgeUpgradeReady.value = true
                _e2eBridgeUpgradeChecking.value = false
            }
        }
    }

    fun prepareE2eBridgeUpgrade() {
        // Only one registration runs at a time. Calls made while a job is active are ignored.
        if (e2eBridgeRegistrationJob?.isActive == true) return
        _e2eBridgeUpgradeReady.value = false
        _e2eBridgeUpgradeChecking.value = true
        _statusMessage.value = null
        e2eBridgeRegistrationJob = viewModelScope.launch {
            // Re-reads the stored setting because E2E may have been switched off before this job
            // started. In that case nothing is published and no error is shown.
            val enabled = prefs.e2eEnabled.first()
            // Keys are only published while E2E is switched on
            val success = enabled && publishE2eDeviceKeys()
            _e2eBridgeUpgradeReady.value = success
            _e2eBridgeUpgradeChecking.value = false
            if (enabled && !success) {
                _statusMessage.value = L10n.e2eRegistrationFailed
            }
        }
    }

    private suspend fun publishE2eDeviceKeys(): Boolean {
        // Every key is published even if an earlier one fails. The upgrade counts as ready only
        // when all three succeed.
        val ccPublished = e2eKeyStore.publishDeviceKey(api, "cc")
        val codexPublished = e2eKeyStore.publishDeviceKey(api, "codex")
        val cursorPublished = e2eKeyStore.publishDeviceKey(api, "cursor")
        return ccPublished && codexPublished && cursorPublished
    }

    fun clearChatHistory() {
        viewModelScope.launch {
            chatMessageDao.deleteAll()
            showStatusMessage("Chat history cleared")
        }
    }

    fun exportData() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val data = api.exportData()
                showStatusMessage("Data exported (${data.length} bytes)")
            } catch (e: Exception) {
                _statusMessage.value = "Export failed: ${e.message}"
            }
            _isLoading.value = false
        }
    }

    fun deleteAccount() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                // The user id is captured before the remote delete. When it is null, the local
                // purge is skipped but logout still runs.
                val deletingUserId = auth.currentUserId
                api.deleteAccount()
                if (deletingUserId != null) {
                    withContext(Dispatchers.IO) {
                        purgeSensitiveUserData(deletingUserId)
                    }
                }
                logout()
            } catch (e: Exception) {
                // This message is also shown when the purge or logout fails after the remote
                // delete has already succeeded.
                _statusMessage.value = L10n.deleteAccountFailed
            }
            _isLoading.value = false
        }
    }

    fun clearStatusMessage() {
        statusDismissJob?.cancel()
        _statusMessage.value = null
    }

    private companion object
}
