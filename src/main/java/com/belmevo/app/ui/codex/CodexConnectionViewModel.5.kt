package com.belmevo.app.ui.codex

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CodexConnectionViewModel(
    val api: QuanemexCloudAPI,
    val agentDisplayMode: AgentDisplayMode,
    private val listSync: CodexSessionListSync,
    private val engine: String,
    private val e2eEnabled: StateFlow<Boolean>
) : ViewModel() {

    private val e2eKeyStore = E2EKeyStore.getInstance()
    private var e2eInstallAttempt = 0L
    private var lastVerifiedSidebarAtMs: Long? = null
    private val _active = MutableStateFlow(false)
    private val _e2eInstallReady = MutableStateFlow(false)
    private val _e2eInstallChecking = MutableStateFlow(false)
    private val _e2eInstallError = MutableStateFlow(false)

    fun rejectTakeover(bridgeId: String) {
        viewModelScope.launch {
            // Failures are swallowed, and probe() runs either way so the state is re-read from the
            // server.
            runCatching { api.rejectCCBridge(bridgeId, engine) }
            probe()
        }
    }

    fun removeDevice() {
        viewModelScope.launch {
            // Failures are swallowed, and probe() runs either way.
            runCatching { api.unbindMode(engine) }
            probe()
        }
    }

    fun retryE2eInstallRegistration() {
        // A retry never starts while e2e is off or a registration check is still running.
        if (!e2eEnabled.value || _e2eInstallChecking.value) return
        // Increment before launching so that a later retry supersedes this attempt's result.
        val attempt = ++e2eInstallAttempt
        beginE2eInstallRegistration()
        viewModelScope.launch {
            prepareE2eInstall(attempt)
        }
    }

    private fun beginE2eInstallRegistration() {
        _e2eInstallReady.value = false
        _e2eInstallChecking.value = true
        _e2eInstallError.value = false
    }

    private suspend fun prepareE2eInstall(attempt: Long) {
        val installed = e2eKeyStore.publishDeviceKey(api, engine)
        // Ignore results of superseded attempts
        if (!shouldApplyE2eRegistrationResult(e2eInstallAttempt, attempt, e2eEnabled.value)) {
            return
        }
        _e2eInstallReady.value = installed
        // Exactly one of ready or error is set once a result applies.
        _e2eInstallError.value = !installed
        _e2eInstallChecking.value = false
    }

    fun enter() {
        adoptCurrentAccountCache()
        val wasActive = _active.value
        _active.value = true
        agentDisplayMode.setCodex(true)
        // Start list sync only on the inactive-to-active transition, so repeated enter() calls
        // don't begin it twice.
        if (!wasActive) {
            listSync.begin()
        }
        // entering refreshes the session list.
        refreshSessions(selectDefaultIfNone = true)
    }

    fun exit() {
        // End sync only if it was begun, keeping begin() and end() paired.
        if (_active.value) listSync.end()
        _active.value = false
        agentDisplayMode.setCodex(false)
    }

    fun refreshSessions(selectDefaultIfNone: Boolean = false, forceSync: Boolean = false) {
        adoptCurrentAccountCache()
        viewModelScope.launch {
            refreshSessionsAndWait(selectDefaultIfNone, forceSync)
        }
    }

    /**
     * Entry side of Codex history freshness. Runs a forced manual-depth refresh unless
     * the sidebar was verified within the last 30 seconds.
     */
    suspend fun revalidateSidebarOnEntry() {
        adoptCurrentAccountCache()
        if (!_active.value || workContext() == null) return
        val last = lastVerifiedSidebarAtMs
        // elapsedRealtime is monotonic, so wall-clock changes can't skip or extend the 30-second
        // window. A null timestamp always refreshes.
        if (last != null && SystemClock.elapsedRealtime() - last < 30_000L) return
        runSessionRefresh(
            true,
            true,
            CodexSessionWindowPolicy.manualRefreshRequest(requestedPages()),
            false
        )
    }

    suspend fun refreshSessionsAndWait(
        selectDefaultIfNone: Boolean = false,
        forceSync: Boolean = false
    ): Boolean {
        // Without forceSync the request is null.
        val request = if (forceSync) {
            CodexSessionWindowPolicy.manualRefreshRequest(CodexRequestedDepth.pages(workContext()?.cacheNamespace))
        } else null
        return runSessionRefresh(selectDefaultIfNone, forceSync, request, forceSync).success
    }

}
