package com.belmevo.app.ui.chat

import android.app.Application
import android.content.SharedPreferences
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.ChatDatabase
import com.belmevo.app.data.local.ChatMessageDao
import com.belmevo.app.data.model.ControlDevicePreference
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.SubscriptionRepository
import com.belmevo.app.ui.computer.ComputerSendMediaPolicy
import com.belmevo.app.util.L10n
import com.belmevo.app.util.queryDisplayName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException

class ChatViewModel(application: Application) : AndroidViewModel(application) {

    // Key of the chat session currently shown
    internal val _activeSessionKey = MutableStateFlow("main")

    val chatSessionKey: String get() = _activeSessionKey.value

    private val appPreferences = application.getSharedPreferences("ncc_prefs", 0)
    private val preferredMacAgentPrefs: SharedPreferences =
        application.getSharedPreferences("preferred_mac_agent", 0)

    private val chatMessageDao: ChatMessageDao =
        ChatDatabase.getInstance(application).chatMessageDao()

    // Id of the selected agent
    private val _currentAgentId = MutableStateFlow(appPreferences.getString("selected_agent", "main") ?: "main")
    private val cloudApi = QuanemexCloudAPI(application)
    private val subscriptions = SubscriptionRepository.getInstance(application)

    private val _macAgentRoster = MutableStateFlow<List<PreferredMacAgentSnapshot>>(emptyList())
    private val _railPhase =
        MutableStateFlow<AgentRailComputerPhase>(AgentRailComputerPhase.Resolving)
    private val _railRefreshFailed = MutableStateFlow(false)
    private var observedRailComputerId: String? = null
    private val _additionalRailComputerIds = MutableStateFlow<List<String>>(emptyList())
    private val _canChooseCloudTargets = MutableStateFlow(true)
    private var railPresenceView: AgentRailPresenceView = AgentRailPresenceView()
    private var savedRailComputerId: String? = null
    private var railAccountId: String? = null
    private var railCloudRevision: Int? = null
    private var pendingCloudRailComputerId: String? = null
    private var pendingCloudRailBaseRevision: Int? = null
    private var railSelectionEpoch = 0L
    private var railAccountGeneration = 0L
    private var railRetryPastBaseOnce = false
    private var railRosterFailed = false
    private var railSyncFailed = false
    private var railSyncJob: Job? = null

    private val _pendingAttachments = MutableStateFlow<List<PendingAttachment>>(emptyList())
    private val _composerError = MutableStateFlow<String?>(null)
    private val pickUploads = mutableMapOf<String, Deferred<String>>()

    /**
     * The failure flag shows while any one of the roster, the sync or presence has failed, and
     * clears only when none has.
     */
    private fun publishRailFailure() {
        _railRefreshFailed.value =
            railRosterFailed || railSyncFailed || railPresenceView.refreshFailed
    }

    private fun pushRailComputer(id: String, refreshOnFailure: Boolean) {
        val active = railSyncJob
        // Only one cloud push runs at a time. A call made while a push is running returns here,
        // and the job pushes the newer pending id when it finishes.
        if (active?.isActive == true) return
        val accountId = railAccountId ?: return
        val accountGeneration = railAccountGeneration
        // The account id and generation are captured at launch, so a response that arrives after
        // the account changed is dropped and changes no state.
        fun matchesCurrentAccount(): Boolean =
            accountId == railAccountId && accountGeneration == railAccountGeneration
        val baseRevision = railCloudRevision ?: 0
        // Records the revision this pending choice was pushed against, so
        // reconcileRailCloudSelection can tell whether the cloud has moved past it.
        if (pendingCloudRailComputerId == id) {
            pendingCloudRailBaseRevision = baseRevision
        }
        railSyncJob = viewModelScope.launch {
            try {
                val preference = cloudApi.setCurrentControlDevice(id, baseRevision)
                if (!matchesCurrentAccount()) return@launch
                // Takes the larger value so a late response never lowers the known revision. For
                // example, if the known revision is 7 and the response carries 5, it stays 7.
                railCloudRevision = maxOf(railCloudRevision ?: 0, preference.revision)
                railSelectionEpoch += 1
                if (pendingCloudRailComputerId == id) {
                    pendingCloudRailComputerId = null
                    pendingCloudRailBaseRevision = null
                }
                railSyncFailed = false
                publishRailFailure()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (!matchesCurrentAccount()) return@launch
                // The failure is reported only while this id is still the pending choice. If the
                // user has picked again since, the newer push decides the state.
                if (pendingCloudRailComputerId == id) {
                    railSyncFailed = true
                    publishRailFailure()
                    if (refreshOnFailure) {
                        railRetryPastBaseOnce = true
                        refreshRailRoster(force = true)
                    }
                }
            }
            if (!matchesCurrentAccount()) return@launch
            // This must be cleared before the re-push below. While this job is still running,
            // pushRailComputer would otherwise see an active job and return early.
            railSyncJob = null
            val pending = pendingCloudRailComputerId
            // If the user picked a different computer while this push was in flight, that newer
            // choice is pushed now.
            if (pending != null && pending != id) {
                pushRailComputer(pending, refreshOnFailure = true)
            }
        }
    }

    private fun reconcileRailCloudSelection(preference: ControlDevicePreference) {
        val current = cloudApi.workDevices.railRoster.value
        // Skips a roster that belongs to another account or generation, so stale cloud data never
        // touches the local choice.
        if (current.accountId != railAccountId ||
            current.accountGeneration != railAccountGeneration
        ) return
        railCloudRevision = preference.revision
        when (val action = AgentRailComputerPolicy.cloudSyncAction(
            pendingComputerId = pendingCloudRailComputerId,
            cloudComputerId = preference.currentControlDeviceId,
            localSavedComputerId = savedRailComputerId,
            presentComputerIds = current.computers.keys,
            pendingBaseRevision = pendingCloudRailBaseRevision,
            cloudRevision = preference.revision,
            retriedPastBase = railRetryPastBaseOnce
        )) {
            AgentRailCloudSync.Keep -> Unit
            AgentRailCloudSync.Confirmed -> clearRailPending()
            is AgentRailCloudSync.Abandon -> {
                clearRailPending()
                val adopted = action.adopt
                    ?.takeIf { it != savedRailComputerId }
                if (adopted != null) applyLocalRailChoice(adopted)
            }
            is AgentRailCloudSync.Push -> pushRailComputer(action.id, refreshOnFailure = false)
            is AgentRailCloudSync.Adopt -> applyLocalRailChoice(action.id)
        }
    }

    private fun clearRailPending() {
        pendingCloudRailComputerId = null
        pendingCloudRailBaseRevision = null
        railSyncFailed = false
        publishRailFailure()
    }

    val availableAgents: StateFlow<List<PickerOption>> =
        cloudApi.workDevices.computers
            .map { computers ->
                val selectedId = observedRailComputerId
                // When a computer is observed, only its agents are listed. Otherwise the agents of
                // every computer are listed.
                val agents = if (selectedId != null) {
                    computers.firstOrNull { it.id == selectedId }?.agents.orEmpty()
                } else {
                    computers.flatMap { it.agents }
                }
                agents.map { agent -> PickerOption(agent.agentId, agent.agentLabel) }
            }
            .stateIn(
                viewModelScope,
                SharingStarted.WhileSubscribed(5_000),
                emptyList(),
            )
    val currentAgentId: StateFlow<String> = _currentAgentId
    private val _agentCreationError = MutableStateFlow<String?>(null)
    val agentCreationError: StateFlow<String?> = _agentCreationError
    /**
     * One buffered slot means an emit does not suspend when no collector is ready.
     */
    private val _agentCreated = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val agentCreated: SharedFlow<String> = _agentCreated.asSharedFlow()
    val creatingAgent: StateFlow<Boolean> = cloudApi.workDevices.creatingAgent
    fun clearAgentCreationError() {
        _agentCreationError.value = null
    }

    val availableModels: StateFlow<List<PickerOption>> = wsManager.modelList
        .map { raw -> raw.map { m -> PickerOption(m.id, m.alias ?: m.id) } }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val currentModelId: StateFlow<String> = wsManager.currentModel

    private val agentSessionKey: String get() = sessionKeyForAgent(_currentAgentId.value)

    // The main agent uses the plain "main" session; other agents get their own scoped key
    private fun sessionKeyForAgent(agentId: String): String {
        if (agentId == "main") return "main"
        return "agent:$agentId:main"
    }

    fun startNewSession() {
        switchToChatSession("new")
    }

    fun resetCurrentSession() {
        viewModelScope.launch {
            wsManager.resetSession(_activeSessionKey.value)
            // Stored messages are deleted only for this connection mode and session.
            chatMessageDao.deleteForSession(connectionMode.value, _activeSessionKey.value)
        }
    }

    fun publishMacAgentRoster(roster: List<PreferredMacAgentSnapshot>) {
        _macAgentRoster.value = roster
    }

    fun observeRailComputerSource(id: String?) {
        noteRailAccount()
        // A blank id is treated the same as no computer.
        val selectedId = id?.takeIf { it.isNotBlank() }
        // An unchanged source returns early and keeps the additional ids.
        if (selectedId == observedRailComputerId) return
        observedRailComputerId = selectedId
        _additionalRailComputerIds.value = emptyList()
        // Cloud targets can be chosen only when no computer is observed.
        _canChooseCloudTargets.value = selectedId == null
        applyRailRoster(cloudApi.workDevices.railRoster.value)
    }

    fun chooseRailComputer(id: String) {
        val roster = cloudApi.workDevices.railRoster.value
        if (roster.accountId != railAccountId || roster.accountGeneration != railAccountGeneration) return
        if (id !in roster.computers) return
        val phaseChoice = (_railPhase.value as? AgentRailComputerPhase.Chosen)?.id
        // Choosing the computer already chosen only clears the extra ids. It pushes again only if
        // an earlier push for it is still pending.
        if (phaseChoice == id) {
            _additionalRailComputerIds.value = emptyList()
            if (pendingCloudRailComputerId == id) pushRailComputer(id, refreshOnFailure = true)
            return
        }
        // applyLocalRailChoice returns false when there is no account. In that case nothing is
        // marked pending or pushed.
        if (!applyLocalRailChoice(id)) return
        pendingCloudRailComputerId = id
        pushRailComputer(id, refreshOnFailure = true)
    }

    private fun applyLocalRailChoice(id: String): Boolean {
        val roster = cloudApi.workDevices.railRoster.value
        val accountId = railAccountId ?: return false
        // The saved id is set before the roster is re-applied, so applyRailRoster sees the new
        // choice.
        savedRailComputerId = id
        _additionalRailComputerIds.value = emptyList()
        // The id and the choice-made flag are stored per account.
        preferredMacAgentPrefs.edit()
            .putString(AgentRailComputerPolicy.storageKey(accountId), id)
            .putBoolean(AgentRailComputerPolicy.choiceMadeKey(accountId), true)
            .apply()
        applyRailRoster(roster)
        return true
    }

    // Attachments that may go to the computer: owned by the current account, uploaded, and images only
    fun computerSendableAttachments(): List<PendingAttachment>? {
        val attachments = _pendingAttachments.value
        // Returns null without an error while any attachment is still uploading or belongs to
        // another account.
        if (!attachments.all { it.owner == subscriptions.state.value.account && !it.uploading }) {
            return null
        }
        if (!attachments.all { it.uploadedUrl != null && !it.failed }) {
            _composerError.value = if (L10n.isZh) "\u9644\u4ef6\u4e0a\u4f20\u5931\u8d25,\u8bf7\u91cd\u8bd5"
            else "Attachment upload failed \u2014 try again"
            return null
        }
        if (!attachments.all { ComputerSendMediaPolicy.isSendableImage(it.mediaType) }) {
            _composerError.value = if (L10n.isZh) "\u7535\u8111\u6a21\u5f0f\u53ea\u80fd\u53d1\u9001\u56fe\u7247\u3002"
            else "Only images can be sent to the computer."
            return null
        }
        return attachments
    }

    fun consumeAttachments(sent: List<PendingAttachment>) {
        val sentIds = sent.map { it.id }.toSet()
        _pendingAttachments.value = _pendingAttachments.value.filterNot { it.id in sentIds }
    }

    // Puts back attachments of the current account that are not pending any more, keeping at most five
    fun restoreAttachments(sent: List<PendingAttachment>) {
        val account = subscriptions.state.value.account
        val restorable = sent.filter { attachment ->
            attachment.owner == account && _pendingAttachments.value.none { it.id == attachment.id }
        }
        if (restorable.isNotEmpty()) {
            // Restored items go in front, and anything past five is dropped from the end. For
            // example, 3 restored plus 4 pending makes 7, so the last 2 pending are dropped.
            _pendingAttachments.value = (restorable + _pendingAttachments.value).take(5)
        }
    }

    fun removePendingAttachment(attachmentId: String) {
        _pendingAttachments.value = _pendingAttachments.value.filter { it.id != attachmentId }
        // This only forgets the tracked upload; the Deferred itself is not cancelled here.
        pickUploads.remove(attachmentId)
    }

    private fun patchAttachment(id: String, transform: (PendingAttachment) -> PendingAttachment) {
        _pendingAttachments.value = _pendingAttachments.value.map { if (it.id == id) transform(it) else it }
    }

    private fun queryDisplayName(uri: Uri): String? =
        queryDisplayName(getApplication<Application>(), uri)

}
