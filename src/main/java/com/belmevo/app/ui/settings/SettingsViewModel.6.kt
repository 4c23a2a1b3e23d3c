package com.belmevo.app.ui.settings

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.model.DeviceInfo
import com.belmevo.app.data.model.LoginDevice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class SettingsViewModel : ViewModel() {
    private lateinit var accessoryManager: QuanemexAccessoryManager
    private lateinit var auth: SupabaseAuth
    private lateinit var api: QuanemexCloudAPI

    private lateinit var _accountStats: MutableStateFlow<QuanemexCloudAPI.AccountStats?>
    private lateinit var _accountStatsFailed: MutableStateFlow<Boolean>

    private lateinit var _ringPreordered: MutableStateFlow<Boolean>
    private lateinit var ringPreordered: StateFlow<Boolean>

    private lateinit var _statusMessage: MutableStateFlow<String?>

    private lateinit var _devices: MutableStateFlow<List<DeviceInfo>>
    private lateinit var devices: StateFlow<List<DeviceInfo>>
    private lateinit var _devicesLoading: MutableStateFlow<Boolean>
    private lateinit var _devicesFetched: MutableStateFlow<Boolean>

    private lateinit var _loginDevices: MutableStateFlow<List<LoginDevice>>
    lateinit var loginDevices: StateFlow<List<LoginDevice>>
        private set
    lateinit var workSelection: StateFlow<AgentWorkDeviceStore.Selection>
        private set
    lateinit var loginDevicesLoading: StateFlow<Boolean>
        private set
    private lateinit var _loginDevicesError: MutableStateFlow<String?>
    lateinit var loginDevicesError: StateFlow<String?>
        private set
    lateinit var loginDevicesHasSuccessfulLoad: StateFlow<Boolean>
        private set
    lateinit var controlDevicePreference: StateFlow<ControlDevicePreference>
        private set
    lateinit var controlSwitchInProgress: StateFlow<String?>
        private set
    lateinit var controlDeviceNameRevision: StateFlow<Long>
        private set

    private lateinit var _computerLinkRows: MutableStateFlow<Map<String, ComputerLinkSwitchRow>>
    lateinit var computerLinkRows: StateFlow<Map<String, ComputerLinkSwitchRow>>
        private set
    private lateinit var _computerLinkLoadFailed: MutableStateFlow<Boolean>
    lateinit var computerLinkLoadFailed: StateFlow<Boolean>
        private set
    private lateinit var _computerLinkEntries: MutableStateFlow<List<PhoneComputerLinkEntry>>
    lateinit var computerLinkEntries: StateFlow<List<PhoneComputerLinkEntry>>
        private set
    private lateinit var _computerLinkLoaded: MutableStateFlow<Boolean>
    lateinit var computerLinkLoaded: StateFlow<Boolean>
        private set
    private lateinit var _computerLinkActivity: MutableStateFlow<ComputerLinkActivityUi>
    lateinit var computerLinkActivity: StateFlow<ComputerLinkActivityUi>
        private set
    private var statusDismissJob: Job? = null
    private var devicesJob: Job? = null
    private var statsJob: Job? = null
    private var lastStatsOkAtMs = 0L
    private var loginDevicesOwner: SubscriptionAccount? = null
    private var accountEpoch = 0L
    private var activityGeneration = 0
    private var computerLinkGeneration = 0
    private lateinit var lastKnown: SettingsLastKnownCache

    private companion object

    fun loadDevices() {
        accessoryManager.refreshAccountMetadata()
        val epoch = accountEpoch
        // The epoch is read before launching, so a response that arrives after an account switch
        // is dropped instead of showing one account's devices under another.
        devicesJob = viewModelScope.launch {
            _devicesLoading.value = true
            try {
                val owner = auth.getCurrentUserId()
                val json = api.getMyDevicesJson()
                if (epoch != accountEpoch) return@launch
                publishDevices(owner, json)
                // Only a successful fetch sets this flag. A failure leaves it false, so cached or
                // empty data is not taken as a fresh load.
                _devicesFetched.value = true
                // Clears the message only when it is this load's failure text, so other status
                // messages stay.
                if (_statusMessage.value == L10n.loginDevicesLoadFailed) _statusMessage.value = null
            } catch (e: Exception) {
                if (epoch != accountEpoch) return@launch
                Log.w("Settings", "loadDevices failed (devicesFetched kept false): ${e.message}")
                _statusMessage.value = L10n.loginDevicesLoadFailed
            }
            // Skipped on a stale early return; onAccountChanged has already reset the flag for the
            // new account.
            _devicesLoading.value = false
        }
    }

    private suspend fun fetchDevices(): List<DeviceInfo> {
        val owner = auth.getCurrentUserId()
        return publishDevices(owner, api.getMyDevicesJson())
    }

    private fun publishDevices(owner: String?, json: JSONObject): List<DeviceInfo> {
        val parsed = api.parseMyDevices(json)
        _devices.value = parsed
        // The owner is read before the request. The cache is written only if that user is still
        // signed in, so one user's devices are never stored under another's key.
        if (owner != null && owner == auth.getCurrentUserId()) lastKnown.saveDevices(owner, json)
        return parsed
    }

    private fun restoreLastKnown(owner: String?) {
        val cache = lastKnown.load(owner) ?: return
        cache.devices?.let { json ->
            runCatching { api.parseMyDevices(json) }.getOrNull()?.let {
                _devices.value = it
                _devicesFetched.value = true
            }
        }
        cache.ringPreordered?.let { _ringPreordered.value = it }
        cache.stats?.let { json ->
            runCatching { api.parseAccountStats(json) }.getOrNull()?.let { _accountStats.value = it }
        }
    }

    private fun onAccountChanged(account: String?) {
        // Bumping the epoch makes in-flight requests of the previous account drop their results.
        accountEpoch += 1L
        devicesJob?.cancel()
        statsJob?.cancel()
        statusDismissJob?.cancel()
        _statusMessage.value = null
        _devices.value = emptyList()
        _devicesFetched.value = false
        _devicesLoading.value = false
        _accountStats.value = null
        _accountStatsFailed.value = false
        lastStatsOkAtMs = 0L
        // Cleared state is filled from the cache before the network loads, so the screen shows
        // last-known values meanwhile. With no account, nothing is fetched.
        restoreLastKnown(account)
        if (account != null) {
            loadDevices()
            loadAccountStats()
        }
    }

    fun chooseWorkComputer(deviceId: String) {
        val account = workSelection.value.account
        // Acts only when the selection belongs to the account whose login devices are loaded, and
        // that account has a user id.
        if (account != loginDevicesOwner || account.userId == null) return
        val currentComputers = _loginDevices.value
        // The id must be a work computer in the loaded list that has not been revoked.
        val authorizedWork = currentComputers.any {
            it.deviceId == deviceId && it.isWorkComputer && it.revokedAt == null
        }
        if (!authorizedWork) return
        val workDevices = api.getWorkDevices()
        if (workDevices.selectComputer(deviceId, account)) {
            viewModelScope.launch {
                try {
                    api.refreshWorkConnections()
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    _loginDevicesError.value = L10n.loginDevicesLoadFailed
                }
            }
        }
    }

    fun currentControlDeviceDisplayName(): String =
        api.controlDeviceDisplayName(api.currentControlDeviceId())

    fun reloadComputerLink() {
        val ticket = api.getWorkDevices().ticket()
        // Each reload takes a new generation. Only the newest reload, whose ticket is still
        // current, may publish its results.
        val generation = ++computerLinkGeneration
        viewModelScope.launch {
            try {
                val directory = api.computerLinkDirectory()
                if (generation != computerLinkGeneration ||
                    !api.getWorkDevices().current(ticket, requirePhone = false)
                ) {
                    return@launch
                }
                val loaded = ComputerLinkSwitchPolicy.rows(directory)
                val pending = _computerLinkRows.value.filterValues { it.pending }
                // Pending rows override loaded rows with the same key, but pending rows for
                // computers no longer listed are dropped. For example, loaded {a, b} and pending
                // {b, c} give a (loaded), b (pending), with c dropped.
                _computerLinkRows.value = loaded + pending.filterKeys(loaded::containsKey)
                _computerLinkLoadFailed.value = false
                _computerLinkEntries.value = directory
                _computerLinkLoaded.value = true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A stale failure is ignored. Rows from an earlier successful load stay as they
                // are.
                if (generation == computerLinkGeneration &&
                    api.getWorkDevices().current(ticket, requirePhone = false)
                ) {
                    _computerLinkLoadFailed.value = true
                }
            }
        }
    }

    fun openComputerLinkActivity() {
        // Closing first bumps activityGeneration and resets the activity state before the fresh
        // load starts.
        closeComputerLinkActivity()
        reloadComputerLinkActivity(retry = false)
    }

    fun closeComputerLinkActivity() {
        activityGeneration++
        _computerLinkActivity.value = ComputerLinkActivityUi()
    }
}
