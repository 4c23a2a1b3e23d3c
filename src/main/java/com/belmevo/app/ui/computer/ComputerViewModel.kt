/*
 * Runs the computer-mode chat screen. It picks a machine, restores per-account navigation, polls
 * the machine's status, reads the session directory and the open session's "paper", shows cached
 * rows first, merges relay events, sends messages and answers approval prompts. Almost every async
 * path records `selectionGeneration`, the account and often the session before it suspends, and
 * drops its result if any of them changed. The usual order is `synchronizeComputer` →
 * `prepareComputerSwitch` → `openCurrentPaper` (cache paint, `probeNow`, directory reload) →
 * `loadSessionNow`, repeated by `observeCurrentPaper` while computer mode is shown.
 */
package com.belmevo.app.ui.computer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.ComputerPaperCache
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.model.ComputerErrorInfo
import com.belmevo.app.data.remote.ComputerLinkHttpError
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ComputerSidebar
import com.belmevo.app.ui.chat.QuanemexComputerSessionPolicy
import com.belmevo.app.ui.chat.QuanemexHarness
import com.belmevo.app.util.L10n
import java.util.UUID
import java.util.concurrent.CancellationException
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hilt supplies the view model. All state below lives in flows or plain fields that are read and
 * written on the view model's scope; only the link-decode cache is guarded by a lock.
 */
@HiltViewModel
class ComputerViewModel @Inject constructor(
    internal val api: QuanemexCloudAPI,
    internal val prefs: PreferencesManager,
    internal val agentDisplayMode: AgentDisplayMode,
    internal val auth: SupabaseAuth,
    private val paperCache: ComputerPaperCache,
) : ViewModel() {
    /**
     * Starts eagerly with the current mode as its initial value, so reading it before the first
     * emission still gives the correct answer.
     */
    val active = agentDisplayMode.mode
        .map { it == "computer" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, agentDisplayMode.mode.value == "computer")
    /**
     * Holds the last online flag from a status probe or a session detail. It is reset to false on
     * a machine switch and whenever a probe reports a different machine.
     */
    val online = MutableStateFlow(false)
    val hasSyncedPaper = MutableStateFlow(false)
    /**
     * When this equals the current session, `openCurrentPaper` skips the directory read and loads
     * the session directly, and `loadSessionNow` re-selects the session's machine in the
     * work-device list. It is cleared on a machine switch and on a new session.
     */
    internal var remoteSessionId: String? = null
    /**
     * Records the machine whose status filled `capabilities`. It is passed with the current source
     * device to the image-offer check and is cleared on a machine switch.
     */
    private var capabilitiesMachine: String? = null
    /**
     * Names the account whose navigation is current. `saveNavigation` writes nothing unless this
     * matches the signed-in user, and `synchronizeComputer` returns early when both it and the
     * machine already match.
     */
    internal var navigationAccount: String? = null
    /**
     * Key of the last cache write. When the next key matches, `persistPaper` only touches the
     * cache entry instead of rewriting it.
     */
    private var lastPaperSave: ComputerPaperSaveKey? = null
    val lastFocusedSessionId = MutableStateFlow("")
    /**
     * These two flows belong to `AgentDisplayMode`, so any write here changes that shared state as
     * well.
     */
    val sessionId = agentDisplayMode.computerPlaySession
    val sourceDeviceId = agentDisplayMode.computerPlaySource
    val title = MutableStateFlow("")
    val sidebar = MutableStateFlow<ComputerSidebar?>(null)
    val sessions = MutableStateFlow<List<QuanemexCloudAPI.ComputerSessionRow>>(emptyList())
    val messages = MutableStateFlow<List<ComputerChatMessage>>(emptyList())
    /**
     * Rows are changed through this index (`append`, `adopt`, `applyEvent`), which keeps
     * `messages` and the id→position lookup in step.
     */
    internal val rowIndex = ComputerPaperRowIndex(messages)
    internal val lastRelayRows: Int
        get() = rowIndex.lastRelayRows
    val sendCount = MutableStateFlow(0)
    val sending = MutableStateFlow(false)
    val error = MutableStateFlow<String?>(null)
    val errorInfo = MutableStateFlow<ComputerErrorInfo?>(null)
    val lastHarness = MutableStateFlow("cloud")
    val queued = MutableStateFlow(0)
    val capabilityLimit = MutableStateFlow<ComputerCapabilityLimit?>(null)
    internal val _pendingApproval = MutableStateFlow<ComputerPendingApproval?>(null)
    val pendingApproval = _pendingApproval.asStateFlow()
    /**
     * Does nothing when the new value equals the current one. If the interaction id changes,
     * including to or from null, it resets the approval state to Live. This stops a Settled or
     * Failed state from a previous card appearing on the next one. A same-id update with other
     * fields changed keeps the current state.
     */
    private fun adoptPendingApproval(next: ComputerPendingApproval?) {
        if (next == _pendingApproval.value) return
        if (next?.interactionId != _pendingApproval.value?.interactionId) {
            _approvalState.value = ComputerApprovalState.Live
        }
        _pendingApproval.value = next
    }
    private val _approvalState = MutableStateFlow<ComputerApprovalState>(ComputerApprovalState.Live)
    val approvalState = _approvalState.asStateFlow()
    val capabilities = MutableStateFlow(ComputerServiceCapabilities.none)
    /**
     * The adapter forwards follower calls to the API. Its answers pass a null session and the link
     * task id, unlike `answerApproval`, which passes the session and no link task.
     */
    internal val linkFollower = ComputerLinkTaskFollower(viewModelScope, object : ComputerLinkTaskServing {
        override suspend fun task(id: String, afterRevision: Int?, waitMs: Int) =
            api.computerLinkTask(id, afterRevision, waitMs)
        override suspend fun stop(id: String) = api.stopComputerLinkTask(id)
        override suspend fun answer(linkTaskId: String, interactionId: String, kernelEpoch: String, decision: String) {
            api.interactComputer(null, linkTaskId, interactionId, kernelEpoch, decision)
        }
    }, { L10n.isZh() })
    /**
     * Observation refresh results are keyed by message id (see `refreshObservation`), while busy,
     * notice and expanded sets are keyed by row id.
     */
    val observeOverrides = MutableStateFlow<Map<String, ComputerObservation>>(emptyMap())
    val observeBusy = MutableStateFlow<Set<String>>(emptySet())
    val observeNotices = MutableStateFlow<Map<String, String>>(emptyMap())
    val observeExpanded = MutableStateFlow<Set<String>>(emptySet())
    /**
     * `tryEmit` never suspends. While collectors lag, up to 8 ids are buffered; past that it
     * returns false and the id is dropped.
     */
    private val _approvalHandled = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val approvalHandled: SharedFlow<String> = _approvalHandled
    /**
     * Caches one decode result per JSON string, including null results. `containsKey` tells a
     * cached null apart from a string not yet seen. Entries are never evicted.
     */
    private val decodedLinks = object : LinkedHashMap<String, ComputerLinkPayload?>() {}
    val protocolVersion = MutableStateFlow(1)
    val paperReadError = MutableStateFlow<String?>(null)
    /**
     * Set on every read failure even when no error is shown, so polling backs off silently. It is
     * cleared on any successful directory or session read.
     */
    private var paperReadFailing = false
    val loadingPaper = MutableStateFlow(false)
    val paperLoaded = MutableStateFlow(false)
    /**
     * True while the user is on a freshly started blank session. Opening the current paper and
     * painting the cache both stop early so the empty draft is not replaced.
     */
    internal var explicitDraft = false
    private val directoryMutex = Mutex()
    /**
     * Session whose rows `messages` currently holds. `selectPaper` clears rows only when asked for
     * a different id.
     */
    internal var renderedSessionId = ""
    internal var observedAccount: String? = auth.currentUserId
    internal var observedWorkComputer: String? = api.workDevices.state.value.computerId
    /**
     * In-memory copy of saved navigation keyed by (account, machine). It is checked before
     * preferences, so a snapshot saved moments ago is found even if the preference write has not
     * finished.
     */
    internal val navigationSnapshots = mutableMapOf<Pair<String, String>, String>()
    /**
     * Bumped on machine switch, paper switch, new session and send. Any async result recorded
     * under an older value is discarded.
     */
    internal var selectionGeneration = 0
    /**
     * Highest server revision adopted for the current paper. It is 0 after a switch or a cache
     * paint, so the next server page is accepted.
     */
    private var revision = 0
    /**
     * Bumped by `clearPendingApproval`. An observation refresh started under an older scope leaves
     * busy, notice and override maps alone.
     */
    private var linkScope = 0

    /**
     * Five collectors start here: open requests, work-device changes, the saved harness, relay
     * events and account switches. For the harness, the account and generation are recorded before
     * reading preferences so that a switch during the read discards the result.
     */
    init {
        viewModelScope.launch { agentDisplayMode.openRequests.flow("computer").collect(OpenRequestCollector(this@ComputerViewModel)) }
        viewModelScope.launch { api.workDevices.state.collect(WorkDeviceSelectionCollector(this@ComputerViewModel)) }
        viewModelScope.launch {
            val loadingAccount = auth.currentUserId
            val loadingGeneration = selectionGeneration
            val saved = prefs.getComputerLastHarness()
            if (auth.currentUserId == loadingAccount && loadingGeneration == selectionGeneration) {
                // If computer mode is already showing, "computer" wins over the saved value;
                // otherwise the saved value is used, with "cloud" when none exists.
                lastHarness.value = if (agentDisplayMode.mode.value == "computer") "computer" else saved ?: "cloud"
            }
        }
        viewModelScope.launch { ComputerRelayBus.events.collect(RelayEventCollector(this@ComputerViewModel)) }
        viewModelScope.launch { auth.currentUserIdFlow.filterNotNull().collect(AccountSwitchCollector(this@ComputerViewModel)) }
    }

    /**
     * Packs the current counters into a snapshot; rows travel through `rowIndex` rather than the
     * snapshot's list. `applyEvent` returns the next state, whose fields are copied back one by
     * one. The paper is cached only when the result is still for the open session and has a
     * positive revision.
     */
    internal fun applyRelayEvent(event: ComputerRelayEvent) {
        val current = ComputerPaperSnapshot(
            sessionId.value,
            revision,
            emptyList(),
            queued.value,
            capabilityLimit.value,
            sending.value,
            _pendingApproval.value,
        )
        val next = rowIndex.applyEvent(event, current, sessionId.value)
        revision = next.revision
        queued.value = next.queued
        capabilityLimit.value = next.capabilityLimit
        sending.value = next.sending
        adoptPendingApproval(next.pendingApproval)
        if (next.sessionId == sessionId.value && next.revision > 0) persistPaper()
        // An approval limit is shown as the approval card itself, not as an error.
        val terminal = next.capabilityLimit?.takeUnless { limit ->
            limit == ComputerCapabilityLimit.Approval && next.pendingApproval != null
        }
        // Any other capability limit, or an approval limit with no card to show, becomes the
        // visible error text.
        if (terminal != null) {
            error.value = ComputerV2RelayPolicy.capabilityLimitCopy(terminal, L10n.isZh())
        }
    }

    internal fun position(paper: List<ComputerChatMessage>, id: String): Int? = rowIndex.position(paper, id)

    internal fun position(id: String): Int? = rowIndex.position(id)

    /**
     * Bumping `linkScope` first makes any running observation refresh drop its result. The
     * follower and all observe maps are then emptied, because they belong to the paper being left.
     */
    private fun clearPendingApproval() {
        linkScope++
        _pendingApproval.value = null
        _approvalState.value = ComputerApprovalState.Live
        linkFollower.reset()
        observeOverrides.value = emptyMap()
        observeBusy.value = emptySet()
        observeNotices.value = emptyMap()
        observeExpanded.value = emptySet()
    }

    fun currentAccount(): String? = auth.currentUserId

    /**
     * Checks whether the Interact command at level 2 is allowed for the service's reported
     * protocol version and capabilities. `paperRows` uses this to decide whether to show the
     * pending approval card.
     */
    fun canAnswerOrdinary(): Boolean =
        ComputerV2RelayPolicy.canSendCommand(ComputerV2Command.Interact, 2, protocolVersion.value, capabilities.value)

    /**
     * The decode runs outside the lock, so two callers may decode the same string at once. The map
     * still ends with a single entry per string.
     */
    internal fun decodeLink(json: String?): ComputerLinkPayload? {
        if (json == null) return null
        synchronized(decodedLinks) {
            if (decodedLinks.containsKey(json)) return decodedLinks[json]
        }
        val payload = ComputerLinkPayloads.decode(json)
        synchronized(decodedLinks) {
            decodedLinks[json] = payload
        }
        return payload
    }

    /**
     * Delegate rows read their connection, busy, notice and submitted state from the link follower
     * by link task id, and connection defaults to "live". Observe rows use this view model's sets
     * by row id, and busy is "refresh" while a refresh runs.
     */
    private fun blockContext(row: ComputerPaperRow, networkOnline: Boolean): ComputerLinkBlockContext =
        when (val kind = row.kind) {
            is ComputerPaperRow.Kind.Delegate -> ComputerLinkBlockContext(
                networkOnline,
                linkFollower.connections.value[kind.linkTaskId] ?: "live",
                linkFollower.busy.value[kind.linkTaskId],
                linkFollower.notices.value[kind.linkTaskId],
                linkFollower.submitted.value[kind.linkTaskId],
            )
            is ComputerPaperRow.Kind.Observe -> ComputerLinkBlockContext(
                networkOnline,
                busy = if (row.id in observeBusy.value) "refresh" else null,
                notice = observeNotices.value[row.id],
                expanded = row.id in observeExpanded.value,
            )
            else -> ComputerLinkBlockContext(networkOnline)
        }

    /**
     * Converts the visible window into relay messages and lets the compose policy build rows from
     * follower views, observation overrides and approval state. The pending approval is passed
     * only when the window reaches the newest row and ordinary answers are allowed; otherwise no
     * approval card is built. Each row is then paired with its rendered block content.
     */
    fun paperRows(
        window: List<ComputerChatMessage>,
        reachesNewest: Boolean,
        nowMs: Double,
        networkOnline: Boolean,
    ): List<Pair<ComputerPaperRow, ComputerLinkBlockContent?>> {
        val rows = ComputerPaperComposePolicy.rows(
            window.map { message ->
                ComputerRelayMessage(message.id, message.role, message.text, message.card, message.linkJson, message.images)
            },
            linkFollower.views.value,
            observeOverrides.value,
            if (reachesNewest && canAnswerOrdinary()) _pendingApproval.value else null,
            _approvalState.value,
            nowMs,
            ::decodeLink,
        )
        return rows.map { row ->
            row to ComputerLinkBlockContentPolicy.content(row, blockContext(row, networkOnline), nowMs, L10n.isZh())
        }
    }

    /**
     * Dispatches a block button by row kind and key. Unknown keys are ignored. "approve" maps to
     * "allowed-once" and "reject" to "rejected" for both approval cards and delegate tasks.
     */
    fun onBlockButton(row: ComputerPaperRow, key: String) {
        when (val kind = row.kind) {
            is ComputerPaperRow.Kind.Approval -> if (key == "approve" || key == "reject") {
                answerApproval(if (key == "approve") "allowed-once" else "rejected")
            }
            is ComputerPaperRow.Kind.Delegate -> when (key) {
                "approve", "reject" -> viewModelScope.launch {
                    val handled = linkFollower.approve(kind.linkTaskId, if (key == "approve") "allowed-once" else "rejected")
                    // The follower returns the handled id only when it accepted the answer, so
                    // only real answers reach `approvalHandled`.
                    if (handled != null) _approvalHandled.tryEmit(handled)
                }
                "open" -> kind.view?.targetSessionId?.let { target ->
                    agentDisplayMode.requestOpen("computer", target)
                }
                "stop" -> viewModelScope.launch {
                    linkFollower.stop(kind.linkTaskId)
                }
            }
            is ComputerPaperRow.Kind.Observe -> when (key) {
                "machine" -> {
                    val expanded = observeExpanded.value
                    observeExpanded.value = if (row.id in expanded) expanded - row.id else expanded + row.id
                }
                "refresh" -> refreshObservation(row, kind.observation)
            }
            ComputerPaperRow.Kind.Message -> Unit
        }
    }

    /**
     * Ignores rows without a message id and rows already refreshing. On success it stores the new
     * observation under the message id. A 429 gets its own rate-limit notice; other failures keep
     * the old data with a notice. Every write is skipped if `linkScope` moved on.
     */
    private fun refreshObservation(row: ComputerPaperRow, snapshot: ComputerObservation) {
        val messageId = row.messageId ?: return
        if (row.id in observeBusy.value) return
        val scope = linkScope
        observeBusy.value = observeBusy.value + row.id
        observeNotices.value = observeNotices.value - row.id
        viewModelScope.launch {
            try {
                val observation = api.observeComputerLink(snapshot.deviceId)
                if (scope == linkScope) {
                    observeOverrides.value = observeOverrides.value + (messageId to observation)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (scope == linkScope) {
                    val rateLimited = ComputerLinkHttpError.parse(e).status == 429
                    val notice = if (rateLimited) {
                        if (L10n.isZh()) "刚刚查看得太频繁，请稍后再看。" else "Checked too often; try again shortly."
                    } else {
                        if (L10n.isZh()) "没有刷新成功，仍显示之前的数据。" else "Couldn't refresh. Still showing the earlier data."
                    }
                    observeNotices.value = observeNotices.value + (row.id to notice)
                }
            } finally {
                // When the scope has changed, `clearPendingApproval` has already emptied the busy
                // set, so nothing is left to remove.
                if (scope == linkScope) {
                    observeBusy.value = observeBusy.value - row.id
                }
            }
        }
    }

    /**
     * Submitting and Settled states reject further taps, which prevents double answers. Live and
     * Failed allow a new attempt. The session is recorded before launching so the answer and any
     * 409 reload target the paper the user saw.
     */
    fun answerApproval(decision: String) {
        val approval = _pendingApproval.value ?: return
        val state = _approvalState.value
        if (state is ComputerApprovalState.Submitting || state is ComputerApprovalState.Settled) return
        val session = sessionId.value
        _approvalState.value = ComputerApprovalState.Submitting(decision)
        viewModelScope.launch {
            try {
                api.interactComputer(session, null, approval.interactionId, approval.kernelEpoch, decision)
                // The card may have been replaced while the request ran. Marking Settled only for
                // the same interaction keeps the new card Live.
                if (_pendingApproval.value?.interactionId == approval.interactionId) {
                    _approvalState.value = ComputerApprovalState.Settled(decision)
                    _approvalHandled.tryEmit(approval.interactionId)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (_pendingApproval.value?.interactionId != approval.interactionId) return@launch
                val failure = ComputerLinkHttpError.parse(e)
                _approvalState.value = ComputerApprovalState.Failed(
                    ComputerV2RelayPolicy.approvalFailureCopy(failure.status, failure.code, L10n.isZh()),
                )
                // A conflict means the paper moved on; reload it to show the current state.
                if (failure.status == 409) loadSessionNow(session)
            }
        }
    }

    /**
     * Only two values are stored: "computer" for the computer harness and "cloud" for anything
     * else. The flow updates at once and the preference write is launched asynchronously.
     */
    private fun rememberHarness(harness: QuanemexHarness) {
        val value = if (harness == QuanemexHarness.Computer) {
            "computer"
        } else {
            "cloud"
        }
        lastHarness.value = value
        viewModelScope.launch {
            prefs.setComputerLastHarness(value)
        }
    }

    /**
     * Bumps the generation first so running loads drop their results, then resets every
     * per-machine field to its empty default. `remoteSessionId`, `navigationAccount` and
     * `hasSyncedPaper` are left for the caller to set.
     */
    internal fun prepareComputerSwitch(id: String) {
        selectionGeneration++
        explicitDraft = false
        sourceDeviceId.value = id
        sessionId.value = ""
        sessions.value = emptyList()
        sidebar.value = null
        messages.value = emptyList()
        title.value = ""
        lastFocusedSessionId.value = ""
        online.value = false
        sending.value = false
        renderedSessionId = ""
        revision = 0
        paperReadError.value = null
        paperReadFailing = false
        paperLoaded.value = false
        loadingPaper.value = false
        protocolVersion.value = 1
        capabilities.value = ComputerServiceCapabilities.none
        capabilitiesMachine = null
        error.value = null
        errorInfo.value = null
        queued.value = 0
        capabilityLimit.value = null
        clearPendingApproval()
    }

    /**
     * Writes {session, title, draft, synced} as JSON to memory and to preferences. It is skipped
     * when no navigation account is set, the user has changed, or no machine is chosen.
     */
    internal fun saveNavigation() {
        val account = navigationAccount ?: return
        val machine = sourceDeviceId.value
        if (account != auth.currentUserId || machine.isBlank()) return
        val state = JSONObject()
            .put("session", sessionId.value)
            .put("title", title.value)
            .put("draft", explicitDraft)
            .put("synced", hasSyncedPaper.value)
            .toString()
        navigationSnapshots[account to machine] = state
        viewModelScope.launch {
            prefs.setComputerNavigation(account, machine, state)
        }
    }

    /**
     * Does nothing when the account and machine are already current. Navigation is saved before
     * `prepareComputerSwitch` wipes the fields, so the machine being left keeps its state. The
     * snapshot is restored only if the account and generation survive the preference read, and
     * unparsable JSON is ignored.
     */
    internal suspend fun synchronizeComputer(machine: String) {
        val account = auth.currentUserId ?: return
        if (navigationAccount == account && sourceDeviceId.value == machine) return
        saveNavigation()
        prepareComputerSwitch(machine)
        remoteSessionId = null
        navigationAccount = account
        hasSyncedPaper.value = false
        val generation = selectionGeneration
        val snapshot = if (machine.isBlank()) {
            null
        } else {
            navigationSnapshots[account to machine] ?: prefs.getComputerNavigation(account, machine)
        }
        if (auth.currentUserId != account || generation != selectionGeneration) return
        snapshot?.let { raw ->
            runCatching { JSONObject(raw) }.getOrNull()?.let { saved ->
                sessionId.value = saved.optString("session")
                title.value = saved.optString("title")
                explicitDraft = saved.optBoolean("draft")
                // A restored draft counts as loaded at once, because `openCurrentPaper` returns
                // early for drafts and would otherwise leave it unloaded.
                paperLoaded.value = explicitDraft
                loadingPaper.value = false
                hasSyncedPaper.value = saved.optBoolean("synced")
            }
        }
        prefs.setComputerTarget(account, machine)
        if (agentDisplayMode.mode.value == "computer") openCurrentPaper()
    }

    /**
     * Updates the shared work-device selection right away, then switches local state and enters
     * computer mode in that order.
     */
    fun selectComputer(id: String) {
        api.workDevices.selectComputer(id, api.workDevices.state.value.account)
        viewModelScope.launch {
            synchronizeComputer(id)
            enter()
        }
    }

    fun enter() {
        rememberHarness(QuanemexHarness.Computer)
        agentDisplayMode.setComputer(true)
    }

    /**
     * `sleep` defaults to a real delay and can be replaced by the caller. The first open runs in
     * the foreground only for a manual retry. The loop ends on cancellation or when the mode
     * leaves "computer". With delaySeconds capped at 5, repeated failures stay at 16 s, and one
     * clean read returns to 8 s.
     */
    suspend fun observeCurrentPaper(
        manualRetry: Boolean = false,
        sleep: suspend (Int) -> Unit = { seconds -> delay(seconds * 1000L) },
    ) {
        openCurrentPaper(background = !manualRetry)
        var delaySeconds = 0
        while (coroutineContext.isActive && agentDisplayMode.mode.value == "computer") {
            // Poll every 8 s while healthy; back off 1, 2, 4, 8, 16 s while reads fail.
            delaySeconds = if (paperReadFailing || paperReadError.value != null) (delaySeconds + 1).coerceAtMost(5) else 0
            sleep(if (delaySeconds == 0) 8 else (1 shl (delaySeconds - 1)).coerceAtMost(16))
            val active = sessionId.value
            if (active.isBlank()) {
                // With no session chosen and no draft, the full open path runs again so a newly
                // focused session can be picked up.
                if (!explicitDraft) openCurrentPaper(background = true)
            } else {
                loadSessionNow(active, background = true)
            }
        }
    }

    /**
     * Fast path: a session that came from outside is loaded directly. Otherwise it paints cached
     * rows, probes status and reloads the directory, then stops if the generation, session,
     * account, mode or coroutine changed. After a read error it only clears loading. Otherwise the
     * policy picks a paper from the last focused id, the current id and the directory ids.
     */
    private suspend fun openCurrentPaper(background: Boolean = false) {
        if (explicitDraft) return
        if (remoteSessionId == sessionId.value && sessionId.value.isNotBlank()) {
            loadSessionNow(sessionId.value, background = background)
            return
        }
        val activeGeneration = selectionGeneration
        val requestedSession = sessionId.value
        val accountAtRequest = auth.currentUserId
        paintCachedPaper()
        loadingPaper.value = QuanemexComputerSessionPolicy.showsPaperLoading(
            paperLoaded.value,
            messages.value.isNotEmpty(),
        )
        probeNow()
        reloadSessionsNow(background = background)
        if (
            activeGeneration != selectionGeneration ||
            !coroutineContext.isActive ||
            requestedSession != sessionId.value ||
            accountAtRequest != auth.currentUserId ||
            agentDisplayMode.mode.value != "computer"
        ) return
        if (paperReadError.value != null) {
            loadingPaper.value = false
            return
        }
        val target = QuanemexComputerSessionPolicy.paperToOpen(
            lastFocusedSessionId.value,
            sessionId.value,
            sidebar.value?.sessionIds
                ?: sessions.value.map { session -> session.id },
        )
        // No paper to open means an empty but finished screen, so loading stops and the paper
        // counts as loaded.
        if (target.isBlank()) {
            loadingPaper.value = false
            paperLoaded.value = true
            return
        }
        val targetTitle = sessions.value.find { session -> session.id == target }?.title.orEmpty()
        sessionId.value = target
        if (targetTitle.isNotBlank()) title.value = targetTitle
        prefs.setComputerLastSession(target)
        loadSessionNow(target, background = background)
    }

    fun selectCloudHarness() {
        rememberHarness(QuanemexHarness.Cloud)
        agentDisplayMode.setComputer(false)
    }

    /**
     * Calls `selectCloud` only on the cloud branch, after the harness is saved and computer mode
     * is turned off.
     */
    fun restoreQuanemexAI(selectCloud: () -> Unit) {
        if (
            QuanemexComputerSessionPolicy.lastHarness(lastHarness.value) ==
            QuanemexHarness.Computer
        ) {
            enter()
        } else {
            selectCloudHarness()
            selectCloud()
        }
    }

    fun exit() {
        agentDisplayMode.setComputer(false)
    }

    /**
     * Bumps the generation so running loads cannot refill the draft, and clears the paper state.
     * `saveNavigation` runs after the fields change, so the snapshot records draft=true with a
     * blank session.
     */
    fun newSession() {
        sending.value = false
        selectionGeneration++
        explicitDraft = true
        renderedSessionId = ""
        paperReadError.value = null
        paperReadFailing = false
        paperLoaded.value = true
        loadingPaper.value = false
        errorInfo.value = null
        sessionId.value = ""
        title.value = ""
        messages.value = emptyList()
        error.value = null
        queued.value = 0
        revision = 0
        capabilityLimit.value = null
        clearPendingApproval()
        remoteSessionId = null
        saveNavigation()
        viewModelScope.launch {
            prefs.setComputerLastSession(null)
        }
    }

    fun probe() {
        viewModelScope.launch {
            probeNow()
        }
    }

    /**
     * Sets the in-memory flag and persists the "ever synced" preference.
     */
    internal suspend fun markSynced() {
        hasSyncedPaper.value = true
        prefs.setComputerEverSynced(true)
    }

    /**
     * Needs a machine or a session. A failed request leaves all state unchanged. A reply naming a
     * different machine than the one requested only marks it offline. With no machine requested,
     * the reported machine id is adopted, and `capabilitiesMachine` falls back to the requested id
     * when the reply's is blank.
     */
    private suspend fun probeNow() {
        val account = auth.currentUserId
        val generation = selectionGeneration
        val machine = sourceDeviceId.value
        if (machine.isBlank() && sessionId.value.isBlank()) return
        val state = runCatching {
            api.getComputerStatus(machine, sessionId.value)
        }.getOrNull() ?: return
        if (!coroutineContext.isActive || account != auth.currentUserId || generation != selectionGeneration) return
        if (machine.isNotBlank() && state.machineId != machine) {
            online.value = false
            return
        }
        online.value = state.online
        if (state.machineId.isNotBlank()) sourceDeviceId.value = state.machineId
        lastFocusedSessionId.value = state.lastFocusedSessionId
        protocolVersion.value = state.protocolVersion
        capabilities.value = ComputerServiceCapabilities(
            state.events,
            state.queue,
            state.questions,
            state.approvals,
            state.steer,
            state.promptMedia,
        )
        capabilitiesMachine = state.machineId.ifBlank { machine }
        if (state.hasSyncedPaper) markSynced()
    }

    fun reloadSessions() {
        viewModelScope.launch {
            reloadSessionsNow()
        }
    }

    /**
     * Returns true only when the directory was applied and the account, generation and coroutine
     * are still current.
     */
    suspend fun reloadSessionsAndWait(): Boolean {
        return reloadSessionsNow()
    }

    /**
     * The mutex lets only one directory read run at a time, so overlapping reloads cannot apply
     * lists out of order.
     */
    private suspend fun reloadSessionsNow(background: Boolean = false): Boolean = directoryMutex.withLock {
        reloadSessionsLocked(background)
    }

    /**
     * A blank machine counts as a read failure. A failure after a switch records nothing, because
     * the new selection owns the error state; a cancelled coroutine fails the `isActive` check for
     * the same reason. A successful read replaces the directory and clears read errors.
     */
    private suspend fun reloadSessionsLocked(background: Boolean): Boolean {
        val account = auth.currentUserId
        val generation = selectionGeneration
        val machine = sourceDeviceId.value
        if (machine.isBlank()) {
            readFailed(background)
            return false
        }
        val directory = runCatching {
            api.getComputerSessions(!online.value, machine)
        }.getOrElse {
            if (!coroutineContext.isActive || account != auth.currentUserId || generation != selectionGeneration) return false
            readFailed(background)
            return false
        }
        if (!coroutineContext.isActive || account != auth.currentUserId || generation != selectionGeneration) return false
        sessions.value = directory.sessions
        sidebar.value = directory.sidebar
        if (directory.sessions.isNotEmpty()) markSynced()
        paperReadError.value = null
        paperReadFailing = false
        return coroutineContext.isActive && account == auth.currentUserId && generation == selectionGeneration
    }

    /**
     * Always marks failure so polling backs off. The visible error appears only when the policy
     * allows it for this foreground/background state and the rows already shown.
     */
    private fun readFailed(background: Boolean) {
        paperReadFailing = true
        if (QuanemexComputerSessionPolicy.showsPaperReadFailure(
                background,
                paperLoaded.value,
                messages.value.isNotEmpty(),
            )
        ) {
            paperReadError.value = readFailureCopy()
        }
    }

    private fun readFailureCopy() = if (L10n.isZh()) "未能读取电脑会话，请重试。" else "Couldn't read computer conversation. Try again."

    /**
     * The paper is switched synchronously so the screen clears at once; the network load follows
     * in the background.
     */
    fun loadSession(id: String) {
        selectPaper(id)
        viewModelScope.launch {
            loadSessionNow(id)
        }
    }

    /**
     * Switching to a different id bumps the generation and clears rows, approval and counters.
     * Asking again for the rendered id keeps the rows, so a reload does not flash an empty screen.
     */
    private fun selectPaper(id: String) {
        if (renderedSessionId != id) {
            selectionGeneration++
            renderedSessionId = id
            explicitDraft = false
            sending.value = false
            error.value = null
            errorInfo.value = null
            messages.value = emptyList()
            revision = 0
            queued.value = 0
            capabilityLimit.value = null
            clearPendingApproval()
            paperLoaded.value = false
        }
        sessionId.value = id
    }

    /**
     * Runs only for a chosen, non-draft session with no rows yet. The cache read and position
     * indexing run on IO and are rechecked afterwards. Revision becomes 0 so the next server page
     * replaces the cached rows, and `renderedSessionId` is set so `selectPaper` keeps them.
     */
    private suspend fun paintCachedPaper() {
        val account = auth.currentUserId ?: return
        val requestedSession = sessionId.value
        if (requestedSession.isBlank() || messages.value.isNotEmpty() || explicitDraft) return
        val generation = selectionGeneration
        val prepared = withContext(Dispatchers.IO) {
            paperCache.load(account, requestedSession)?.let { paper ->
                paper to ComputerPaperRowIndex.positionIndex(paper.messages)
            }
        } ?: return
        val (paper, positions) = prepared
        if (
            auth.currentUserId != account ||
            sessionId.value != requestedSession ||
            selectionGeneration != generation ||
            !coroutineContext.isActive ||
            messages.value.isNotEmpty()
        ) return
        title.value = paper.title
        rowIndex.adopt(paper.messages, positions)
        paperLoaded.value = true
        revision = 0
        renderedSessionId = requestedSession
    }

    /**
     * The save key includes the cache's generation. When `sameAs` matches the last key, only
     * `touch` runs; otherwise the key is recorded before the write is launched on IO.
     */
    private fun persistPaper() {
        val account = auth.currentUserId ?: return
        val activeSession = sessionId.value
        val paper = ComputerPaperCache.Paper(
            title.value,
            messages.value,
            sourceDeviceId.value.ifBlank { null },
        )
        val generation = paperCache.generation
        val saveKey = ComputerPaperSaveKey(account, activeSession, paper.title, paper.messages, generation)
        if (saveKey.sameAs(lastPaperSave)) {
            viewModelScope.launch(Dispatchers.IO) {
                paperCache.touch(account, activeSession)
            }
            return
        }
        lastPaperSave = saveKey
        viewModelScope.launch(Dispatchers.IO) {
            paperCache.save(account, activeSession, paper, generation)
        }
    }

    /**
     * Only loads the currently selected session. It paints the cache, then fetches detail for the
     * requested machine. A failed fetch records a read failure unless the selection changed;
     * loading is cleared only if the generation still matches.
     */
    private suspend fun loadSessionNow(id: String, background: Boolean = false) {
        if (id != sessionId.value) return
        selectPaper(id)
        val generation = selectionGeneration
        val account = auth.currentUserId
        paintCachedPaper()
        loadingPaper.value = QuanemexComputerSessionPolicy.showsPaperLoading(
            paperLoaded.value,
            messages.value.isNotEmpty(),
        )
        val readEvidence = PushReadEvidence.capture("computer", id)
        val requestedMachine = sourceDeviceId.value
        val detail = runCatching {
            api.getComputerSession(id, requestedMachine)
        }.getOrElse {
            if (coroutineContext.isActive && generation == selectionGeneration && account == auth.currentUserId) readFailed(background)
            if (generation == selectionGeneration) loadingPaper.value = false
            return
        }
        if (!coroutineContext.isActive || generation != selectionGeneration || sessionId.value != id || account != auth.currentUserId) return
        // A reply for another id, or a non-blank machine id that differs from a non-blank
        // requested one, is treated as a failed read. For example, requesting machine A and
        // receiving B fails, while receiving a blank machine is accepted.
        if (detail.id != id || requestedMachine.isNotBlank() && detail.sourceDeviceId.isNotBlank() && detail.sourceDeviceId != requestedMachine) {
            readFailed(background)
            loadingPaper.value = false
            return
        }
        if (detail.sourceDeviceId.isNotBlank()) {
            sourceDeviceId.value = detail.sourceDeviceId
            navigationAccount = account
            if (remoteSessionId == id) api.workDevices.selectComputer(detail.sourceDeviceId, api.workDevices.state.value.account)
        }
        detail.online?.let { online.value = it }
        title.value = detail.title.orEmpty()
        var readableTurnSaved = false
        // The replace rule is checked before and after the background page build, because a send
        // or relay event may arrive meanwhile. If `messages` changed identity during the build,
        // the page is rebuilt against the current rows. A null `rows` keeps the current rows but
        // still counts as accepted.
        if (canReplaceSession(detail)) {
            val sourceMessages = messages.value
            val page = withContext(Dispatchers.Default) {
                ComputerPaperRowIndex.preparePage(detail.messages, sourceMessages)
            }
            if (!coroutineContext.isActive || generation != selectionGeneration || sessionId.value != id || account != auth.currentUserId) return
            if (canReplaceSession(detail)) {
                val prepared = if (messages.value === sourceMessages) {
                    page
                } else {
                    ComputerPaperRowIndex.preparePage(detail.messages, messages.value)
                }
                prepared.rows?.let { rowIndex.adopt(it, prepared.positions) }
                readableTurnSaved = true
            }
        }
        // Revision and pending approval are adopted only together with an accepted page. Read
        // evidence is recorded only for an online reply with messages.
        if (readableTurnSaved) {
            revision = detail.revision
            detail.pendingInteractions?.let { interactions ->
                val approval = interactions.firstNotNullOfOrNull(ComputerPendingApproval::parse)
                adoptPendingApproval(approval)
            }
            if (detail.online == true && detail.messages.isNotEmpty()) PushReadEvidence.fetched(readEvidence)
        }
        // These steps run even when the page was refused, so a successful fetch still clears
        // errors, marks the paper loaded, saves navigation and refreshes the cache.
        paperReadError.value = null
        paperReadFailing = false
        paperLoaded.value = true
        prefs.setComputerLastSession(id)
        saveNavigation()
        persistPaper()
        markSynced()
        if (generation == selectionGeneration) loadingPaper.value = false
    }

    // A server page may replace local rows only when no local send is pending and it is not older.
    private fun canReplaceSession(detail: QuanemexCloudAPI.ComputerSessionDetail) =
        (!sending.value || !rowIndex.hasPendingSend()) &&
            (detail.revision >= revision || messages.value.isEmpty())

    /**
     * Blank text with no images, or no machine and no session, is rejected. More than 8 images, an
     * unsupported MIME type or missing image capability blocks the send with the policy's error
     * text. Each rejection returns false.
     */
    fun send(
        text: String,
        agentPreference: JSONObject? = null,
        images: List<ComputerOutgoingImage> = emptyList(),
        onMediaRejected: (String) -> Unit = {},
    ): Boolean {
        val message = text.trim()
        if (message.isEmpty() && images.isEmpty()) return false
        if (sourceDeviceId.value.isBlank() && sessionId.value.isBlank()) {
            error.value = if (L10n.isZh()) "请先选择电脑。" else "Choose a computer first."
            return false
        }
        if (images.isNotEmpty()) {
            val rejection = when {
                images.size > 8 -> "invalid_media"
                images.any { image -> !ComputerSendMediaPolicy.isSendableImage(image.mimeType) } -> "invalid_media"
                !ComputerSendMediaPolicy.mayOfferImages(capabilities.value, capabilitiesMachine, sourceDeviceId.value) ->
                    "computer_media_unsupported"
                else -> null
            }
            rejection?.let { kind ->
                error.value = ComputerSendMediaPolicy.copy(kind, L10n.isZh())
                return false
            }
        }
        // Under the accepted-then-events contract, further sends are allowed while one is in
        // flight; otherwise a running send blocks new ones.
        val v2SendInFlight = ComputerV2RelayPolicy.sendContract(2, protocolVersion.value) ==
            ComputerSendContract.AcceptedThenEvents
        if (!v2SendInFlight && sending.value) return false
        val account = auth.currentUserId
        // Incrementing the generation makes any running paper load discard its result, so the
        // optimistic row is not overwritten.
        val generation = ++selectionGeneration
        val activeSession = sessionId.value
        val targetDevice = sourceDeviceId.value
        // Serializing and reparsing gives a separate `JSONObject`, so later changes by the caller
        // do not affect the queued send.
        val preference = agentPreference?.let { JSONObject(it.toString()) }
        errorInfo.value = null
        capabilityLimit.value = null
        sending.value = true
        val localId = "local-${UUID.randomUUID()}"
        sendCount.value += 1
        // A client request id is built only for sends with images.
        val requestId = if (images.isEmpty()) {
            null
        } else {
            ComputerSendMediaPolicy.clientRequestId(message, images)
        }
        // The user row is appended at once under a "local-" UUID id before the request runs.
        rowIndex.append(
            ComputerChatMessage(
                localId,
                "user",
                message,
                null,
                null,
                null,
                ComputerSendMediaPolicy.localImages(images),
                System.currentTimeMillis(),
            ),
            true,
        )

        // The values captured above are handed to `sendComputer`; a blank account is passed as an
        // empty string and a missing preference as an empty object.
        viewModelScope.launch {
            sendComputer(
                account.orEmpty(), generation, activeSession, message, targetDevice, preference ?: JSONObject(), images,
                requestId.orEmpty(), v2SendInFlight, localId, onMediaRejected,
            )
        }
        return true
    }

}
