package com.belmevo.app.ui.chat

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentRailRoster
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ChatViewModel(application: Application) : AndroidViewModel(application) {
    private val preferredMacAgentPrefs =
        application.getSharedPreferences("quanemex-supabase-prefs", Context.MODE_PRIVATE)
    private val computerDrafts = mutableMapOf<String, String>()
    private var computerDraftScope: String? = null
    private val cloudDrafts = mutableMapOf<String, String>()
    private var cloudDraftScope: String? = null
    private val _inputDraft = MutableStateFlow("")
    private val cloudApi = QuanemexCloudAPI(application, auth)
    private var railAccountId: String? = null
    private var railAccountGeneration = -1L
    private var savedRailComputerId: String? = null
    private var observedRailComputerId: String? = null
    private val _macAgentRoster = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private var railRefreshGeneration = 0L
    private var railSelectionEpoch = 0L
    private var railCloudRevision: Int? = null
    private var pendingCloudRailComputerId: String? = null
    private var pendingCloudRailBaseRevision: Int? = null
    private var railRetryPastBaseOnce = false
    private var railSyncJob: Job? = null
    private val _railPhase = MutableStateFlow<AgentRailComputerPhase>(AgentRailComputerPhase.Pending)
    private val _railComputers = MutableStateFlow<List<Pair<String, String>>>(emptyList())
    private val _railComputerName = MutableStateFlow<String?>(null)
    private val _railRefreshFailed = MutableStateFlow(false)
    private val _railTiles = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private val _preferredMacAgentIds = MutableStateFlow<List<PreferredMacAgentId>>(emptyList())

    private val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())
    private val _canChooseCloudTargets = MutableStateFlow(true)
    private var railRosterJob: Job? = null
    private var railLifecycleJob: Job? = null
    private var railRosterFailed = false
    private var railSyncFailed = false
    private val railPreferences = AgentRailPreferences(preferredMacAgentPrefs, ::noteRailAccount)
    private var railForeground = false
    private val railPresence = AgentRailPresenceObserver(cloudApi.workDevices, auth, viewModelScope) {
        _railTiles.value
    }

    private val _quotedText = MutableStateFlow<String?>(null)
    private val agentDisplay = AgentDisplayStore(preferredMacAgentPrefs)

    fun applyAuthoritativeRailPreference(preference: ControlDevicePreference) {
        // An equal revision is accepted again and only an older one is dropped. With no cloud
        // revision seen yet, the floor is 0.
        if (preference.revision < (railCloudRevision ?: 0)) return
        railCloudRevision = preference.revision
        // Bumping the epoch lets acceptsSelectionRead reject roster reads that were already in
        // flight before this authoritative preference arrived.
        railSelectionEpoch += 1
        clearRailPending()
        val roster = cloudApi.workDevices.railRoster.value
        // The revision is still recorded when the roster belongs to another account or generation,
        // but no local choice is applied until the rosters match.
        if (roster.accountId != railAccountId ||
            roster.accountGeneration != railAccountGeneration
        ) return
        preference.currentControlDeviceId
            ?.takeIf { it in roster.computers && it != savedRailComputerId }
            ?.let(::applyLocalRailChoice)
    }

    fun toggleAdditionalRailComputer(id: String) {
        noteRailAccount()
        val roster = cloudApi.workDevices.railRoster.value
        // Additional computers require a chosen primary, and the primary itself can never be
        // added.
        val choice = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id ?: return
        if (!_canChooseCloudTargets.value || id == choice ||
            id !in roster.computers || roster.accountId != railAccountId ||
            roster.accountGeneration != railAccountGeneration
        ) return
        val current = _additionalRailComputerIds.value
        _additionalRailComputerIds.value =
            if (id in current) current - id else if (current.size < 7) current + id else current
    }

    fun retryRailComputer() {
        refreshRailRoster(force = true)
        railPresence.retry()
    }

    private fun setRailForeground(value: Boolean) {
        railForeground = value
        railPresence.setForeground(value && connectionMode.value == "cloud")
        railLifecycleJob?.cancel()
        if (!value) {
            // The generation bump makes any in-flight roster result be dropped once it returns.
            railRefreshGeneration += 1
            railRosterJob?.cancel()
            railRosterJob = null
            railUsageJob?.cancel()
            railUsageJob = null
            return
        }
        requestCloudHistoryCatchUp()
        refreshMacAgentUsage()
        // This is the single polling loop, because the previous one was cancelled above. It
        // refreshes immediately, then every 30 seconds, and only in cloud mode.
        railLifecycleJob = viewModelScope.launch {
            while (true) {
                if (connectionMode.value == "cloud") refreshRailRoster()
                delay(30_000)
            }
        }
    }

    fun refreshRailRoster(force: Boolean = false) {
        val uid = auth.currentUserId ?: return
        if (!railForeground || connectionMode.value != "cloud") return
        // A non-forced call is skipped while a refresh is running. A forced call cancels it and
        // starts over.
        if (railRosterJob?.isActive == true && !force) return
        railRosterJob?.cancel()
        railRefreshGeneration += 1
        val generation = railRefreshGeneration
        val selectionEpoch = railSelectionEpoch
        // Results are dropped when a newer refresh started or the signed-in account changed.
        railRosterJob = viewModelScope.launch {
            var failed = false
            runCatching {
                val response = cloudApi.getLoginDevices(false)
                // This is rechecked after every suspension so a newer refresh or a changed sign-in
                // discards stale results.
                if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
                val revision = response.preference.revision
                if (AgentRailComputerPolicy.acceptsSelectionRead(
                        selectionEpoch, railSelectionEpoch, revision, railCloudRevision
                    )
                ) reconcileRailCloudSelection(response.preference)
                railRetryPastBaseOnce = false
            }.onFailure { error ->
                if (error !is Exception || error is CancellationException) throw error
                failed = true
            }
            if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
            // The catalog request still runs when the device read failed, and a failure in either
            // call sets the shared failure flag.
            runCatching { cloudApi.getAgentBridgeCatalog() }.onFailure { error ->
                if (error !is Exception || error is CancellationException) throw error
                failed = true
            }
            if (generation != railRefreshGeneration || uid != auth.currentUserId) return@launch
            // The failure state is published only by the refresh that is still current.
            railRosterFailed = failed
            publishRailFailure()
            refreshMacAgentUsage()
        }
    }

    fun noteRailAccount() {
        val account = subscriptions.state.value.account
        val id = account.userId
        val nextGeneration = account.generation
        // This is a no-op for the same account and generation. Any change resets every per-account
        // draft, selection and usage state below.
        if (id == railAccountId && nextGeneration == railAccountGeneration) return
        railAccountGeneration = nextGeneration
        railAccountId = id
        computerDrafts.clear()
        computerDraftScope = null
        cloudDraftScope = null
        cloudDrafts.clear()
        _inputDraft.value = ""
        observedRailComputerId = null
        _additionalRailComputerIds.value = emptyList()
        _canChooseCloudTargets.value = true
        _pendingAttachments.value = emptyList()
        pickUploads.clear()
        _quotedText.value = null
        railRefreshGeneration += 1
        railRosterJob?.cancel()
        railRosterJob = null
        railRosterFailed = false
        railSyncJob?.cancel()
        railSyncJob = null
        railCloudRevision = null
        railSelectionEpoch += 1
        pendingCloudRailComputerId = null
        pendingCloudRailBaseRevision = null
        railRetryPastBaseOnce = false
        railSyncFailed = false
        _railPhase.value = AgentRailComputerPhase.Pending
        _railComputers.value = emptyList()
        _railTiles.value = emptyList()
        _macAgentRoster.value = emptyList()
        _railComputerName.value = null
        _railRefreshFailed.value = false
        val cache = id?.let {
            AgentRailUsageSnapshot.decodeCache(
                it, preferredMacAgentPrefs.getString("quanemex.agentRail.usageCache", null), System.currentTimeMillis()
            )
        }.orEmpty()
        // A cache that decodes empty is removed, and that includes the signed-out case where id is
        // null.
        if (cache.isEmpty()) preferredMacAgentPrefs.edit().remove("quanemex.agentRail.usageCache").apply()
        railUsage = cache.mapValues { it.value.first }
        railUsageRaw = cache.mapValues { it.value.second }
        railUsageTarget = null
        railUsageGeneration += 1
        railUsageJob?.cancel(); railUsageJob = null
        railPresence.select(null)
        savedRailComputerId = id?.let { preferredMacAgentPrefs.getString(AgentRailComputerPolicy.storageKey(it), null) }
        _preferredMacAgentIds.value = railPreferences.restore(id)
        agentDisplay.scope(id, null)
    }

    fun applyRailRoster(roster: AgentRailRoster) {
        noteRailAccount()
        if (roster.accountId != railAccountId || roster.accountGeneration != railAccountGeneration) {
            return
        }
        val uid = railAccountId ?: return
        val explicitChoice = preferredMacAgentPrefs.getBoolean(
            AgentRailComputerPolicy.choiceMadeKey(uid), false
        )
        // A computer observed in this session takes precedence over the policy resolution.
        val preferred = observedRailComputerId?.let { AgentRailComputerPhase.Chosen(it) }
            ?: AgentRailComputerPolicy.resolve(
                savedRailComputerId,
                roster.computers.keys.toList(),
                roster.loaded,
                !explicitChoice && savedRailComputerId == null
            )
        // Writes happen only after the roster has loaded and only when the resolved id differs
        // from the saved one. A partial roster never overwrites the stored choice.
        if (roster.loaded && observedRailComputerId == null &&
            (preferred as? AgentRailComputerPhase.Chosen)?.id != savedRailComputerId
        ) {
            val hadChoice = savedRailComputerId != null || explicitChoice
            val nextId = (preferred as? AgentRailComputerPhase.Chosen)?.id
            savedRailComputerId = nextId
            preferredMacAgentPrefs.edit().apply {
                val saved = AgentRailComputerPolicy.storageKey(uid)
                if (nextId == null) remove(saved) else putString(saved, nextId)
                // Once any choice has existed, the flag stays true even when the saved id is
                // cleared. A removed computer therefore leaves the rail unchosen instead of
                // auto-picking again.
                if (hadChoice || nextId != null) {
                    putBoolean(AgentRailComputerPolicy.choiceMadeKey(uid), true)
                }
            }.apply()
        }
        _railPhase.value = preferred
        _railComputers.value = roster.computers.entries.map { it.toPair() }
            .sortedWith(compareBy<Pair<String, String>> { it.second }.thenBy { it.first })
        val id = (preferred as? AgentRailComputerPhase.Chosen)?.id
        agentDisplay.scope(uid, id)
        // Falls back to the raw id when the roster has no name for it.
        _railComputerName.value = id?.let { roster.computers[it] ?: it }
        val target = id?.let { AgentRailPresenceTarget(uid, it, railAccountGeneration) }
        // Usage is refetched only when the target changes. The generation bump discards results
        // from the previous target.
        if (target != railUsageTarget) {
            railUsageTarget = target
            railUsageGeneration += 1; railUsageJob?.cancel(); railUsageJob = null
            refreshMacAgentUsage()
        }
        railPresence.select(target)
        rebuildRailTiles()
    }

    private var railUsageTarget: AgentRailPresenceTarget? = null
    private var railUsageGeneration = 0L
    private var railUsageJob: Job? = null

    private var railUsage: Map<Pair<String, String>, AgentRailUsageSnapshot> = emptyMap()
    private var railUsageRaw: Map<Pair<String, String>, String?> = emptyMap()

}
