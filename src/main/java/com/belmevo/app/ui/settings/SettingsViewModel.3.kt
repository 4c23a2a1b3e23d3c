package com.belmevo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.ble.DeviceFeedback
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.StoredAccount
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.CcEntryBus
import com.belmevo.app.ui.cc.CcPresenceStore
import com.belmevo.app.ui.codex.CodexDesktopPresenceStore
import com.belmevo.app.ui.codex.CodexEntryBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SettingsViewModel(
    private val auth: SupabaseAuth,
    private val api: QuanemexCloudAPI,
    private val settingsStore: SettingsStore,
    wsManager: BelmeVoWebSocketManager,
    credentialManager: CredentialManager,
    private val client: WSClientConfig,
    private val ccEntryBus: CcEntryBus,
    private val codexEntryBus: CodexEntryBus,
    private val agentDisplayMode: AgentDisplayMode,
    private val codexDesktopPresence: CodexDesktopPresenceStore,
    private val ccPresence: CcPresenceStore,
    private val deviceFeedback: DeviceFeedback,
) : ViewModel() {
    private companion object

    private var bridgeProbeAccount: String? = null
    /**
     * Only ever incremented; refreshBridgeBound compares it for equality, so any change marks
     * older results stale.
     */
    private var bridgeProbeGeneration = 0L
    private var codexProbeExpiry: Job? = null

    /** Device feedback handle. */
    fun getDeviceFeedback(): DeviceFeedback = deviceFeedback

    fun getUserEmail(): String? = auth.getUserEmail()
    val isLoggedIn: StateFlow<Boolean> = auth.isLoggedIn

    fun getCloudApi(): QuanemexCloudAPI = api

    private val dictionaryWords = credentialManager.dictionaryWords

    /** Saved signed-in accounts. */
    fun storedAccounts(): List<StoredAccount> = auth.storedAccounts()
    /** The signed-in user id (the active account). */
    fun getCurrentUserId(): String? = auth.currentUserId
    /** Remove a saved account by user id. */
    fun removeAccount(uid: String) = auth.removeAccount(uid)

    // Settings flows
    fun getDictionaryWords() = dictionaryWords

    /** One-shot "user tapped login" events. */
    private val _loginRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    /**
     * With a one-slot buffer, taps beyond one pending event are dropped, and with no collector the
     * event is lost.
     */
    fun requestLogin() { _loginRequest.tryEmit(Unit) }

    fun requestClaudeCode() { ccEntryBus.requestEnter() }

    fun requestCodex() { codexEntryBus.requestEnter() }

    /** Enters Grok mode directly. */
    fun requestGrok() { agentDisplayMode.setGrok(true) }

    /** Enters Cursor mode directly. */
    fun requestCursor() { agentDisplayMode.setCursor(true) }

    /** Clears all coding-agent modes (Claude Code / Codex / Grok / Cursor). */
    fun exitCodingAgents() {
        // All four modes are cleared so no coding agent stays active.
        agentDisplayMode.setClaudeCode(false)
        agentDisplayMode.setCodex(false)
        agentDisplayMode.setGrok(false)
        agentDisplayMode.setCursor(false)
    }

    /** Requests auto-send of the install prompt, opens a new slot for the engine, then
     *  enters that engine's mode. */
    fun installAgentSkill(engine: String, prompt: String) {
        // Auto-send and the new slot are requested before the mode switch, and both use the same
        // engine string.
        agentDisplayMode.requestAutoSend(engine, prompt)
        agentDisplayMode.requestOpen(engine, "new")
        // Any engine other than "cursor", "grok" or "codex" falls through to Claude Code.
        when (engine) {
            "cursor" -> agentDisplayMode.setCursor(true)
            "grok" -> agentDisplayMode.setGrok(true)
            "codex" -> requestCodex()
            else -> requestClaudeCode()
        }
    }

    val connectionMode = settingsStore.connectionMode
    val language = settingsStore.language
    val textScale = settingsStore.textScale
    val developerMode = settingsStore.developerMode
    val e2eEnabled = settingsStore.e2eEnabled
    val e2eBridgeUpgradeReady = settingsStore.e2eBridgeUpgradeReady
    val e2eBridgeUpgradeChecking = settingsStore.e2eBridgeUpgradeChecking
    val wsConnectionState = wsManager.connectionState
    val reconnectAttempt = wsManager.reconnectAttempt
    val activatedModes = settingsStore.activatedModes
    val availableModes = wsManager.availableModes
    val confirmedMode = wsManager.confirmedMode
    val pluginConnected = wsManager.pluginConnected
    val isReadOnly = wsManager.isReadOnly

    private val ccBridgeOnline: StateFlow<Boolean> = ccPresence.bridgeOnline
    private val ccLastCloudOnline = ccPresence.lastCloudOnline
    private val ccProbeReachedServer: StateFlow<Boolean> = ccPresence.probeReachedServer

    fun getCcBridgeOnline(): StateFlow<Boolean> = ccBridgeOnline

    /** Last sampled `last_cloud_online` for the CC bridge. */
    fun getCcLastCloudOnline() = ccLastCloudOnline

    /** Whether a CC probe has reached the server. */
    fun getCcProbeReachedServer(): StateFlow<Boolean> = ccProbeReachedServer

    /** Registers (or unregisters) a connect surface with [CcPresenceStore] while it is visible. */
    fun observeCcPresence(owner: Any, visible: Boolean) = ccPresence.observe(owner, visible)

    private val _codexProbeReachedServer = MutableStateFlow(false)
    private val codexProbeReachedServer: StateFlow<Boolean> = _codexProbeReachedServer
    fun getCodexProbeReachedServer(): StateFlow<Boolean> = codexProbeReachedServer

    /** `last_cloud_online` from the codex probe; `null` = never verified or just cleared. */
    private val _codexLastCloudOnline = MutableStateFlow<Boolean?>(null)
    private val codexLastCloudOnline: StateFlow<Boolean?> = _codexLastCloudOnline
    fun getCodexLastCloudOnline(): StateFlow<Boolean?> = codexLastCloudOnline

    private val _codexBridgeOnline = MutableStateFlow(false)
    private val codexBridgeOnline: StateFlow<Boolean> = _codexBridgeOnline
    private val codexDesktopAlive = codexDesktopPresence.desktopAlive
    fun getCodexBridgeOnline(): StateFlow<Boolean> = codexBridgeOnline
    fun getCodexDesktopAlive(): StateFlow<Boolean> = codexDesktopAlive

    /** Bridge bound = the getCCBridge poll reports an active binding. */
    private val _ccBridgeBound = MutableStateFlow(false)
    private val ccBridgeBound: StateFlow<Boolean> = _ccBridgeBound
    private val _codexBridgeBound = MutableStateFlow(false)
    private val codexBridgeBound: StateFlow<Boolean> = _codexBridgeBound
    fun getCcBridgeBound(): StateFlow<Boolean> = ccBridgeBound
    fun getCodexBridgeBound(): StateFlow<Boolean> = codexBridgeBound

    /** Invalidates in-flight probes (new generation) and resets the codex and bind flags. */
    private fun clearBridgeProbeEvidence() {
        // Recorded with the generation so the probe evidence is tied to the account that was
        // active when it was reset.
        bridgeProbeAccount = auth.currentUserId
        // Bumping the generation makes every refreshBridgeBound coroutine already in flight drop
        // its result at the generation check.
        bridgeProbeGeneration += 1
        // The pending expiry job belongs to the old generation and is cancelled with it.
        codexProbeExpiry?.cancel()
        _codexProbeReachedServer.value = false
        // Null, not false, so the UI can tell "never verified" apart from a probe that saw the
        // bridge offline.
        _codexLastCloudOnline.value = null
        _codexBridgeOnline.value = false
        _ccBridgeBound.value = false
        _codexBridgeBound.value = false
    }

    val agentMode = settingsStore.agentMode

    /** Refreshes CC presence, the codex bridge probe and both bind flags. */
    fun refreshAgentBridgeStatus() {
        ccPresence.refresh()
        // The codex probe writes directly into _codexBridgeOnline, while CC presence refreshes
        // itself inside CcPresenceStore.
        probeBridge("codex", _codexBridgeOnline)
        refreshBridgeBound("cc", _ccBridgeBound)
        refreshBridgeBound("codex", _codexBridgeBound)
    }

    private fun refreshBridgeBound(engine: String, flow: MutableStateFlow<Boolean>) {
        // With no signed-in user nothing is launched and the flag keeps whatever value it had.
        val accountId = auth.currentUserId ?: return
        val generation = bridgeProbeGeneration
        viewModelScope.launch {
            // A thrown call or a null result leaves the flag at its previous value rather than
            // forcing it to false.
            val info = runCatching { api.getCCBridge(engine) }.getOrNull() ?: return@launch
            // Drop results from a previous account or a cleared probe generation.
            if (auth.currentUserId != accountId || bridgeProbeGeneration != generation) return@launch
            // Bound means the bridge reports an active binding; a missing binding clears the flag.
            flow.value = info.active != null
            if (engine == "codex") {
                // Only codex results feed the desktop presence store; cc presence is kept by
                // CcPresenceStore.
                codexDesktopPresence.update(info.bridgeOnline, info.desktopAlive)
            }
        }
    }

}
