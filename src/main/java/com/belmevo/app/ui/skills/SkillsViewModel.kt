/*
 * Holds the skills screen's state on top of the cloud API, preferences and WebSocket manager.
 * Device capability skills live in DeviceSkillPrefs, are mirrored into a StateFlow, and are synced
 * with the server. FastClaw skills come from the gateway's skills.status RPC; install and delete
 * go through RPCs, while enable and config edits stay in memory. The gateway skill list is
 * reloaded outside "cloud" mode while connected: on a mode change, on connect, and every ten
 * seconds. In "cloud" mode the UI state is FastClawMode instead.
 */
package com.belmevo.app.ui.skills

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.SkillPreference
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.L10n
import com.belmevo.app.websocket.ConnectionState
import com.belmevo.app.websocket.UnifiedWSManager
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** Skill groups: id, the skill sources that belong to it, and its display name. */
private val SOURCE_GROUPS = listOf(
    Triple("workspace", listOf("openclaw-workspace"), L10n.skillsGroupWorkspace),
    Triple("built-in", listOf("openclaw-bundled"), L10n.skillsGroupBuiltIn),
    Triple("installed", listOf("openclaw-managed"), L10n.skillsGroupInstalled),
    Triple("extra", listOf("openclaw-extra"), L10n.skillsGroupExtra),
)

/**
 * Groups skills by source in [SOURCE_GROUPS] order, skipping empty groups.
 * Bundled skills always go to the built-in group; skills with an unknown
 * source end up in a trailing "other" group.
 */
fun groupSkills(skills: List<SkillInfo>): List<Pair<String, List<SkillInfo>>> {
    // Holds one empty list per group id. Every getValue below looks up an id taken from
    // SOURCE_GROUPS or the literal "built-in", which is one of those ids.
    val buckets = SOURCE_GROUPS.associateBy(
        keySelector = { it.first },
        valueTransform = { mutableListOf<SkillInfo>() },
    )
    val uncategorized = mutableListOf<SkillInfo>()
    for (skill in skills) {
        // Checked before the source match, so a bundled skill goes to the built-in group even when
        // its source names another group.
        if (skill.bundled) {
            buckets.getValue("built-in").add(skill)
            continue
        }
        // Picks the first group whose source list contains the skill's source, so "openclaw-extra"
        // lands in extra. A source listed in no group goes to uncategorized.
        val group = SOURCE_GROUPS.find { skill.source in it.second }
        if (group != null) {
            buckets.getValue(group.first).add(skill)
        } else {
            uncategorized.add(skill)
        }
    }
    // Pairs carry the localized display name, not the group id. One workspace skill and one skill
    // with source "x" give [(workspace name, [it]), (other name, [it])], and an empty input gives
    // an empty list.
    return SOURCE_GROUPS.mapNotNull { (id, _, displayName) ->
        buckets.getValue(id).takeIf { it.isNotEmpty() }
            ?.let { displayName to it }
    } + if (uncategorized.isNotEmpty()) {
        listOf(L10n.skillsGroupOther to uncategorized)
    } else {
        emptyList()
    }
}

/**
 * SkillsViewModel — loads the cloud skill list and exposes device-skill and FastClaw skill controls.
 */
@HiltViewModel
class SkillsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    private val wsManager: UnifiedWSManager,
    private val deviceToolBridge: DeviceToolBridge,
    val displayMode: AgentDisplayMode,
) : ViewModel() {

    // ──────────────────────────────────────────────────────────
    // Phone-local device capability skills
    // ──────────────────────────────────────────────────────────
    /** Live map of `DeviceSkillId.key → enabled`. UI observes this; toggling re-registers tools. */
    private val _deviceSkillStates = MutableStateFlow(DeviceSkillPrefs.snapshot(context))
    /**
     * Seeded from DeviceSkillPrefs at construction and replaced by a fresh snapshot after each
     * local write.
     */
    val deviceSkillStates: StateFlow<Map<String, Boolean>> = _deviceSkillStates.asStateFlow()

    // ──────────────────────────────────────────────────────────
    // FastClaw skills
    // ──────────────────────────────────────────────────────────
    private val fastClawStore = FastClawSkillStore(context)
    /**
     * Starts empty and is replaced wholesale by each skills.status load.
     */
    private val _fastClawSkills = MutableStateFlow<List<InstalledFastClawSkill>>(emptyList())
    val fastClawSkills: StateFlow<List<InstalledFastClawSkill>> = _fastClawSkills.asStateFlow()
    /**
     * Stays true while an install RPC runs, so installFastClawSkill allows only one install at a
     * time.
     */
    private val _fastClawInstalling = MutableStateFlow(false)
    val fastClawInstalling: StateFlow<Boolean> = _fastClawInstalling.asStateFlow()

    val connectionMode: StateFlow<String> = prefs.connectionModeState
    val wsConnectionState: StateFlow<ConnectionState> = wsManager.connectionState
    val reconnectAttempt: StateFlow<Int> = wsManager.reconnectAttempt
    val confirmedMode: StateFlow<String?> = wsManager.confirmedConnectionMode
    val pluginConnected: StateFlow<Boolean> = wsManager.pluginConnected

    /** Read-only state reported by the WebSocket manager. */
    val isReadOnly: StateFlow<Boolean> = wsManager.isReadOnly

    /**
     * Last list loaded from the gateway preferences. Whether it is empty decides if
     * refreshCloudSkills may show Loading or Error, so later refreshes keep the old list on
     * screen.
     */
    private val _allSkills = MutableStateFlow<List<SkillInfo>>(emptyList())
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()
    private val _expandedKey = MutableStateFlow<String?>(null)
    val expandedKey: StateFlow<String?> = _expandedKey.asStateFlow()
    /**
     * Keys whose toggle request is in flight; a second toggle of the same key is ignored until the
     * first one finishes.
     */
    private val _togglingKeys = MutableStateFlow<Set<String>>(emptySet())
    val togglingKeys: StateFlow<Set<String>> = _togglingKeys.asStateFlow()
    private val _toggleError = MutableStateFlow<String?>(null)
    val toggleError: StateFlow<String?> = _toggleError.asStateFlow()

    private val _cloudUiState = MutableStateFlow<SkillsUiState>(SkillsUiState.Loading)
    val cloudUiState: StateFlow<SkillsUiState> = _cloudUiState.asStateFlow()

    // Skill list filtered by the search query (matches name, description or source).
    val filteredSkills: StateFlow<List<SkillInfo>> = combine(
        _allSkills, _searchQuery
    ) { skills, query ->
        val filtered = if (query.isBlank()) skills else {
            // Matching is a case-insensitive substring test, so query "Git" keeps a skill named
            // "github-sync". A blank query such as "  " keeps every skill.
            val q = query.lowercase()
            skills.filter {
                it.name.lowercase().contains(q) ||
                it.description.lowercase().contains(q) ||
                it.source.lowercase().contains(q)
            }
        }
        filtered
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    init {
        viewModelScope.launch {
            // Initial FastClaw load; a failure is dropped and the list stays empty.
            runCatching { refreshFastClawSkillsFromCloud() }
        }

        viewModelScope.launch {
            // A StateFlow hands its current value to a new collector, so this sets the state once
            // at start and again on every mode change.
            connectionMode.collectLatest { mode ->
                if (mode != "cloud") refreshCloudSkills() else _cloudUiState.value = SkillsUiState.FastClawMode
            }
        }

        viewModelScope.launch {
            // Connecting reloads the list. Disconnecting shows FastClawMode in cloud mode and
            // Disconnected otherwise. Other states leave the UI state as it is.
            wsConnectionState.collectLatest { state ->
                when (state) {
                    ConnectionState.CONNECTED -> refreshCloudSkills()
                    ConnectionState.DISCONNECTED -> _cloudUiState.value =
                        if (connectionMode.value == "cloud") SkillsUiState.FastClawMode else SkillsUiState.Disconnected
                    else -> Unit
                }
            }
        }

        viewModelScope.launch {
            // Polls every 10 seconds, starting after a 10-second wait, for as long as
            // viewModelScope lives. It reloads only outside cloud mode while connected.
            delay(10000)
            while (true) {
                val mode = connectionMode.value
                val state = wsConnectionState.value
                if (mode != "cloud" && state == ConnectionState.CONNECTED) refreshCloudSkills()
                delay(10000)
            }
        }
    }

    /** Re-registers device tools with the server if the bridge is connected. */
    fun reregisterDeviceTools() {
        deviceToolBridge.reregisterIfConnected()
    }

    /** Toggle a device-side skill. Writes through to DeviceSkillPrefs, pushes the changed entry
     *  to the server via `setGlobalDeviceSkillPreferences`, and re-registers tools so the new
     *  state takes effect immediately. */
    fun setDeviceSkillEnabled(id: com.belmevo.app.ui.skills.DeviceSkillId, enabled: Boolean) {
        // The flow is re-read from DeviceSkillPrefs after the write, so it shows what was stored
        // rather than only the requested value.
        com.belmevo.app.ui.skills.DeviceSkillPrefs.setEnabled(context, id, enabled)
        _deviceSkillStates.value = com.belmevo.app.ui.skills.DeviceSkillPrefs.snapshot(context)
        // Best-effort server sync; failures don't block the toggle (offline tolerance).
        viewModelScope.launch {
            // Only the changed entry is sent. Any failure is swallowed, so local and server state
            // can differ.
            runCatching {
                api.setGlobalDeviceSkillPreferences(
                    listOf(
                        QuanemexCloudAPI.DeviceSkillPreference(
                            skillId = id.key, enabled = enabled,
                        ),
                    ),
                )
            }
        }
        // Runs as soon as launch returns, without waiting for the server call, so tools are
        // re-registered from the new local state.
        deviceToolBridge.reregisterIfConnected()
    }

    /** Pull the server's saved device-skill preferences and overwrite local Prefs.
     *  If the server has none saved, the local state is pushed to it instead. */
    fun syncDeviceSkillsFromServer() {
        viewModelScope.launch {
            runCatching {
                val saved = api.getGlobalDeviceSkillPreferences()
                if (saved.isNotEmpty()) {
                    // If the server lists a skill id twice, the later entry wins. Ids the server
                    // does not list are set to disabled, so a server list holding one enabled id
                    // leaves every other DeviceSkillId off.
                    val mapped = saved.associate { it.skillId to it.enabled }
                    DeviceSkillId.entries.forEach { id ->
                        DeviceSkillPrefs.setEnabled(context, id, mapped[id.key] ?: false)
                    }
                    _deviceSkillStates.value = DeviceSkillPrefs.snapshot(context)
                    deviceToolBridge.reregisterIfConnected()
                } else {
                    // Server empty — push the local state.
                    runCatching {
                        // Sends every DeviceSkillId with its local value; errors are dropped both
                        // here and by the outer runCatching.
                        api.setGlobalDeviceSkillPreferences(
                            DeviceSkillId.entries.map {
                                QuanemexCloudAPI.DeviceSkillPreference(
                                    it.key, DeviceSkillPrefs.isEnabled(context, it),
                                )
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Settles the UI state at once for cloud mode or a lost connection. Otherwise it loads the
     * gateway skill preferences for the current mode in a coroutine.
     */
    fun refreshCloudSkills() {
        val mode = connectionMode.value
        if (mode == "cloud") {
            _cloudUiState.value = SkillsUiState.FastClawMode
            return
        }
        if (wsConnectionState.value != ConnectionState.CONNECTED) {
            _cloudUiState.value = SkillsUiState.Disconnected
            return
        }
        viewModelScope.launch {
            try {
                // Only show the loading state while nothing has been loaded yet.
                if (_allSkills.value.isEmpty()) {
                    // Only the first load shows Loading, so the 10-second poll does not blank a
                    // list that is already shown.
                    _cloudUiState.value = SkillsUiState.Loading
                }
                val prefs = api.getSkillPreferences(mode)
                // Each preference becomes a SkillInfo named by its id with source
                // "openclaw-managed", which groupSkills maps to the installed group unless the
                // skill is bundled. Enabled and disabled are always opposite.
                val skills = prefs.map { pref ->
                    SkillInfo(
                        skillKey = pref.skillId,
                        name = pref.skillId,
                        source = "openclaw-managed",
                        enabled = pref.enabled,
                        eligible = true,
                        always = false,
                        disabled = !pref.enabled,
                    )
                }
                _allSkills.value = skills
                _cloudUiState.value = SkillsUiState.Loaded(skills)
            } catch (e: Exception) {
                // A failed refresh after a successful one leaves the last Loaded state in place;
                // only a failed first load shows Error.
                if (_allSkills.value.isEmpty()) {
                    _cloudUiState.value = SkillsUiState.Error(e.message ?: "Unknown error")
                }
            }
        }
    }

    fun setSearchQuery(q: String) { _searchQuery.value = q }

    fun toggleExpanded(skillKey: String) {
        // Toggling the expanded key collapses it, and any other key replaces it. With "a"
        // expanded, toggling "a" gives null and toggling "b" gives "b".
        _expandedKey.value = if (_expandedKey.value == skillKey) null else skillKey
    }

    fun toggleSkill(skillKey: String, enabled: Boolean) {
        // The key is added before the coroutine starts, so any further call for it returns here
        // until the request ends.
        if (skillKey in _togglingKeys.value) return
        _togglingKeys.value = _togglingKeys.value + skillKey
        _toggleError.value = null

        viewModelScope.launch {
            try {
                val mode = connectionMode.value
                // Works as a read-modify-write: the full server list is fetched, the one entry is
                // changed, and the whole list is written back.
                val allPrefs = api.getSkillPreferences(mode)
                val updated = allPrefs.map {
                    if (it.skillId == skillKey) it.copy(enabled = enabled) else it
                }
                // Ensure the key exists even if missing from original list
                val finalList = if (updated.any { it.skillId == skillKey }) updated
                    else updated + SkillPreference(skillKey, enabled, mode)
                api.updateSkillPreferences(finalList)
                // The local list changes only after the server write succeeds, keeping enabled and
                // disabled opposite.
                _allSkills.value = _allSkills.value.map {
                    if (it.skillKey == skillKey) it.copy(enabled = enabled, disabled = !enabled) else it
                }
            } catch (e: Exception) {
                _toggleError.value = e.message ?: "Toggle failed"
                // The error stays visible for 3 seconds. Because finally runs after this wait, the
                // key also stays in togglingKeys and blocks retries for those seconds.
                delay(3000)
                _toggleError.value = null
            } finally {
                _togglingKeys.value = _togglingKeys.value - skillKey
            }
        }
    }

    fun clearToggleError() { _toggleError.value = null }

    // ──────────────────────────────────────────────────────
    // FastClaw skill management
    // ──────────────────────────────────────────────────────

    /** Install a FastClaw skill from a github.com URL or another source string. */
    fun installFastClawSkill(githubUrl: String, onResult: (error: String?) -> Unit) {
        // Ignores the call while another install runs; the flag is cleared in finally whatever the
        // outcome.
        if (_fastClawInstalling.value) return
        _fastClawInstalling.value = true
        viewModelScope.launch {
            try {
                val parsed = parseFastClawInstallInput(githubUrl.trim())
                val params = JSONObject().put("name", parsed.first).put("source", parsed.third)
                parsed.second?.let { params.put("repo", it) }
                // The list is reloaded before onResult(null) reports success, so the new skill is
                // already in fastClawSkills when the caller hears back.
                api.gatewayRpc("skills.install", params, 120L)
                refreshFastClawSkillsFromCloud()
                onResult(null)
            } catch (e: Exception) {
                // A failure of either the RPC or the reload reaches onResult with the exception
                // message, or with the not-found text when there is none.
                onResult(e.message ?: L10n.fcSkillErrNotFound)
            } finally {
                _fastClawInstalling.value = false
            }
        }
    }

    fun deleteFastClawSkill(skillId: String) {
        viewModelScope.launch {
            // The delete result is ignored, and the list is reloaded whether or not the delete
            // succeeded.
            runCatching {
                api.gatewayRpc("skills.delete", JSONObject().put("name", skillId))
            }
            runCatching { refreshFastClawSkillsFromCloud() }
        }
    }

    fun setFastClawSkillEnabled(skillId: String, enabled: Boolean) {
        // Changes only the in-memory list and sends no RPC. The next skills.status load resets
        // enabled to true, since catalogRowToInstalled always sets it.
        _fastClawSkills.value = _fastClawSkills.value.map {
            if (it.id == skillId) it.copy(meta = it.meta.copy(enabled = enabled)) else it
        }
    }

    fun setFastClawSkillConfig(skillId: String, values: Map<String, String>) {
        // Also kept in memory only; the next load replaces the config with an empty map.
        _fastClawSkills.value = _fastClawSkills.value.map {
            if (it.id == skillId) it.copy(config = values) else it
        }
    }

    private suspend fun refreshFastClawSkillsFromCloud() {
        val result = api.gatewayRpc("skills.status")
        // A reply without a "skills" array gives an empty list. Non-object entries and rows with a
        // blank name are dropped.
        val skills = result.optJSONArray("skills") ?: JSONArray()
        val installed = (0 until skills.length()).mapNotNull { i ->
            skills.optJSONObject(i)?.let(::catalogRowToInstalled)
        }
        _fastClawSkills.value = installed
    }

    private fun catalogRowToInstalled(row: JSONObject): InstalledFastClawSkill? {
        val name = row.optString("name").takeIf { it.isNotBlank() } ?: return null
        val source = row.optString("source", "user")
        // Without a "bundled" field, a row counts as bundled only when its source is "managed".
        // Bundled rows get category "built-in" and all others get "1".
        val bundled = row.optBoolean("bundled", source == "managed")
        val now = System.currentTimeMillis()
        // Both id and name are set to the catalog name, which deleteFastClawSkill and
        // setFastClawSkillEnabled match on. sourceUrl holds the source string, and all three
        // timestamps are the load time.
        return InstalledFastClawSkill(
            definition = FastClawSkillDefinition(
                id = name,
                name = name,
                description = row.optString("description"),
                category = if (bundled) "built-in" else "1",
                source = source,
            ),
            config = emptyMap(),
            meta = FastClawSkillMeta(
                sourceUrl = source,
                installedAtMs = now,
                updatedAtMs = now,
                syncedAtMs = now,
                enabled = true,
            ),
        )
    }

    private fun parseFastClawInstallInput(raw: String): Triple<String, String?, String> {
        val uri = runCatching { Uri.parse(raw) }.getOrNull()
        // A string that is not a URL has no host and falls through to the "auto" result.
        val host = uri?.host?.lowercase()
        if (host == "github.com" || host == "www.github.com") {
            val parts = uri!!.pathSegments.filter { it.isNotBlank() }
            if (parts.size >= 2) {
                val repo = "${parts[0]}/${parts[1].removeSuffix(".git")}"
                val name = parts[1].removeSuffix(".git")
                return Triple(name, repo, "github")
            }
        }
        return Triple(raw, null, "auto")
    }
}
