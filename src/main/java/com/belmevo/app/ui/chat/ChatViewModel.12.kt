package com.belmevo.app.ui.chat

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.websocket.UnifiedWSManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    private val wsManager = UnifiedWSManager(application)
    private val preferencesManager = PreferencesManager(application)
    private val cloudApi = QuanemexCloudAPI(application)
    private val connectionMode = wsManager.connectionMode

    private val _activeSessionKey = MutableStateFlow(restoreActiveSessionKey())

    private val preferredMacAgentPrefs: SharedPreferences = application.getSharedPreferences(
        "quanemex.agentPreferences", Context.MODE_PRIVATE
    )
    private val railPreferences = AgentRailPreferences(preferredMacAgentPrefs)
    private val _preferredMacAgentIds = MutableStateFlow(railPreferences.loadGlobal())
    private val agentDisplay = AgentDisplayStore(application)
    private val _macAgentRoster = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private val _railPhase = MutableStateFlow<AgentRailComputerPhase>(AgentRailComputerPhase.NONE)
    private val _railComputerName = MutableStateFlow<String?>(null)
    private val _railTiles = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())

    /** Usage snapshot per (computer id, engine). */
    internal lateinit var railUsage: MutableMap<Pair<String, String>, AgentRailUsageSnapshot>
    /** Raw usage row per (computer id, engine); this is what [persistRailUsage] writes to the cache. */
    internal lateinit var railUsageRaw: MutableMap<Pair<String, String>, String>
    private lateinit var railPresenceView: AgentRailPresenceView
    /** Identity of the app roster currently projected into rail tiles. */
    internal var railAccountId: String? = null
    private var railAccountGeneration: Long = 0

    /** Rebuild the rail tiles of the chosen computer from the rail roster, the presence view and
     *  the cached usage. Grok's bound flag takes the pushed value when present, else its own
     *  presence, else the last remembered value for this account and computer. */

    private fun rebuildRailTiles() {
        val chosen = _railPhase.value as? AgentRailComputerPhase.Chosen
        val id = chosen?.id
        val account = railAccountId
        val roster = cloudApi.workDevices.railRoster.value
        // Tiles are built only when a computer is chosen, an account is set, and the roster
        // belongs to that same account and generation. Otherwise both flows are cleared, so a
        // roster from another account is never shown.
        val ownerReady = id != null
            && account != null
            && roster.accountId == account
            && roster.accountGeneration == railAccountGeneration
        if (!ownerReady) {
            _railTiles.value = emptyList()
            _macAgentRoster.value = emptyList()
            return
        }
        // The presence view is used only if it targets this account, computer and generation.
        // Otherwise presence stays null and dispatch reads false for every engine.
        val view = railPresenceView.takeIf {
            it.target == AgentRailPresenceTarget(account, id, railAccountGeneration)
        }
        val rows = roster.catalog.filter { it.loginDeviceId == id }
        val now = System.currentTimeMillis()
        val availableAgents = PreferredMacAgentId.DISPLAY_ORDER
            .map { preferredId ->
            val engine = preferredId.raw
            // Presence, bound and dispatch maps name this engine "claude", while catalog rows and
            // usage keys keep the raw "cc".
            val wireEngine = if (engine == "cc") "claude" else engine
            val presence = view?.online?.get(wireEngine)
            val bound = if (engine == "grok") {
                // Remembered per account and computer, so a bound flag seen on one computer never
                // carries over to another.
                val key = "quanemex.agentRail.grokEverBound.$account.$id"
                val explicit = view?.snapshot?.bound?.get(wireEngine)
                // A pushed value is stored even when false, so it can clear an earlier true.
                // Presence can only set it to true.
                if (explicit != null) {
                    preferredMacAgentPrefs.edit().putBoolean(key, explicit).apply()
                } else if (presence == true) {
                    preferredMacAgentPrefs.edit().putBoolean(key, true).apply()
                }
                explicit ?: if (presence == true) true else preferredMacAgentPrefs.getBoolean(key, false)
            } else {
                // Any other engine counts as bound when the catalog has a row for this computer
                // with that engine.
                rows.any { it.engine == engine }
            }
            val snapshot = railUsage[id to engine]
            AgentRailEngineFact(
                id = PreferredMacAgentId(engine),
                bound = bound,
                presence = presence,
                usedPercent = snapshot?.usedPercent(now),
                dispatchAvailable = view?.dispatchAvailable?.get(wireEngine) == true,
            )
        }
        val tiles = AgentRailComputerPolicy.tiles(availableAgents)
        _railTiles.value = tiles
        // Both flows get the same list. The roster copy feeds toggling and the wire payload.
        _macAgentRoster.value = tiles
    }

    /** Writes the raw usage rows to the usage cache for [accountId]. */
    private fun persistRailUsage(accountId: String) {
        preferredMacAgentPrefs.edit()
            .putString("quanemex.agentRail.usageCache", AgentRailUsageSnapshot.encodeCache(accountId, railUsageRaw))
            .apply()
    }

    private var railUsageJob: Job? = null
    private var railUsageTarget: AgentRailPresenceTarget? = null
    private var railUsageGeneration = 0L
    private var railForeground = false

    /** Requests fresh usage for the current rail target while in the foreground in cloud mode,
     *  unless a request is already running. */
    fun refreshMacAgentUsage() {
        val target = railUsageTarget ?: return
        if (!railForeground || connectionMode.value != "cloud") return
        // Only one request runs at a time. Later calls return until it finishes.
        if (railUsageJob?.isActive == true) return
        // The generation is read here, before launch, so the request carries the value current at
        // the call.
        val generation = railUsageGeneration
        railUsageJob = viewModelScope.launch {
            refreshRailUsage(target, generation)
        }
    }

    fun agentUsageDescription(id: PreferredMacAgentId): String {
        val deviceId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id
        if (deviceId == null) {
            return if (com.belmevo.app.util.L10n.isZh()) "请先选择电脑" else "Choose a computer first"
        }
        val cached = railUsage[deviceId to id.raw] ?: return if (com.belmevo.app.util.L10n.isZh()) "暂未获取用量" else "Usage is not available yet"
        val now = System.currentTimeMillis()
        // A cached entry with no current percentage shows the waiting text instead of stale
        // windows.
        if (cached.usedPercent(now) == null) {
            return if (com.belmevo.app.util.L10n.isZh()) "等待新周期用量" else "Waiting for a new reading"
        }
        val formatter = java.text.DateFormat.getDateTimeInstance(
            java.text.DateFormat.SHORT, java.text.DateFormat.SHORT,
        )
        // Windows whose reset time has already passed are dropped, as is any window whose id
        // contains "spark" in any case.
        val windows = cached.windows.filterNot {
            val reset = it.resetsAt
            (reset != null && reset <= now) ||
                it.id?.contains("spark", ignoreCase = true) == true
        }.joinToString("\n\n") { window ->
            val label = when (window.id) {
                "five_hour" -> if (com.belmevo.app.util.L10n.isZh()) "5 小时" else "5 hours"
                "seven_day", "weekly" -> if (com.belmevo.app.util.L10n.isZh()) "本周" else "Weekly"
                else -> window.id?.replace('_', ' ') ?: if (com.belmevo.app.util.L10n.isZh()) "额度" else "Quota"
            }
            // The used figure is truncated, then clamped. For example, 37.8% used gives 63%
            // remaining, and 120% used gives 0%.
            val remaining = (100 - window.usedPercent.toInt())
                .coerceIn(0, 100)
            val amount = if (com.belmevo.app.util.L10n.isZh()) {
                "$label：剩余 $remaining%"
            } else {
                "$label: $remaining% remaining"
            }
            val reset = window.resetsAt
            if (reset == null) amount else {
                val resetLabel = if (com.belmevo.app.util.L10n.isZh()) "重置：" else "Resets: "
                "$amount\n$resetLabel${formatter.format(java.util.Date(reset))}"
            }
        }
        val asOfLabel = if (com.belmevo.app.util.L10n.isZh()) "数据截至：" else "As of: "
        return "$windows\n\n$asOfLabel${formatter.format(java.util.Date(cached.observedAt))}"
    }

    fun togglePreferredMacAgent(id: PreferredMacAgentId) {
        _preferredMacAgentIds.value = PreferredMacAgentPolicy.toggled(
            id, _preferredMacAgentIds.value, _macAgentRoster.value,
        )
        // This runs after the toggle, so toggling on an agent hidden on this computer is undone
        // before it is saved.
        cancelHiddenPreferences()
        persistPreferredMacAgents()
    }

    private fun persistPreferredMacAgents() {
        railPreferences.save(railAccountId, _preferredMacAgentIds.value)
    }

    private fun cancelHiddenPreferences() {
        val accountId = railAccountId ?: return
        val deviceId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id ?: return
        val display = agentDisplay.state.value
        // Hidden entries apply only when the display state is scoped to this account and computer.
        // A state for any other scope is ignored.
        if (display.scopeKey != "quanemex.agentDisplay.v1.$accountId.$deviceId") return
        val selected = _preferredMacAgentIds.value
        val remaining = selected.filterNot {
            display.preferences.hidden.contains(it.displayPreferenceId)
        }
        // Writes happen only when something was actually removed.
        if (remaining != selected) {
            _preferredMacAgentIds.value = remaining
            persistPreferredMacAgents()
        }
    }

    fun macAgentExtra(): JSONObject? {
        if (connectionMode.value != "cloud") return null
        // Hidden agents are pruned first, so they never reach the payload.
        cancelHiddenPreferences()
        val payload = PreferredMacAgentPolicy.wireMap(
            _preferredMacAgentIds.value,
            _macAgentRoster.value,
            computerId = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id,
            computerName = _railComputerName.value,
            phase = _railPhase.value,
            additionalComputerIds = _additionalRailComputerIds.value,
        ) ?: return null
        return JSONObject().apply {
            val preferredAgents = payload["preferredAgents"] as List<*>
            put("preferredAgents", JSONArray(preferredAgents))
            val rosterJson = JSONArray()
            @Suppress("UNCHECKED_CAST")
            val agentRoster = payload["agentRoster"] as List<Map<String, Any?>>
            agentRoster.forEach { entry ->
                rosterJson.put(JSONObject().apply {
                    put("id", entry["id"])
                    put("available", entry["available"] as Boolean)
                    // The key is added only when present, so it is omitted rather than sent as
                    // JSON null.
                    entry["usedPercent"]?.let { put("usedPercent", it) }
                })
            }
            put("agentRoster", rosterJson)
            (payload["agentComputerTarget"] as? Map<*, *>)?.let { put("agentComputerTarget", JSONObject(it)) }
            payload["agentComputerName"]?.let { put("agentComputerName", it) }
        }
    }

    fun adoptDraftIfNeeded() {
        // A draft is swapped for a freshly minted key. A real session key is left as it is.
        if (QuanemexChatSessionPolicy.isDraft(_activeSessionKey.value)) {
            switchToChatSession(QuanemexChatSessionPolicy.mintKey())
        }
    }

    fun switchToChatSession(key: String) {
        // The catch-up is reset before the key changes, so the draft sync and history catch-up
        // that follow work on the new key.
        resetCloudCatchUp()
        _activeSessionKey.value = key
        synchronizeCloudDraft()
        requestCloudHistoryCatchUp()
        // Draft keys never become the default socket session. They are not saved as the last
        // session and trigger no upstream sync.
        if (!QuanemexChatSessionPolicy.isDraft(key)) {
            wsManager.setDefaultSessionKey(key)
        }
        viewModelScope.launch {
            if (connectionMode.value == "cloud" && !QuanemexChatSessionPolicy.isDraft(key)) {
                // The last session is recorded only in cloud mode.
                preferencesManager.setFastclawLastSession(key)
            }
            if (!QuanemexChatSessionPolicy.isDraft(key)) requestUpstreamSync()
        }
    }

}
