package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
    private val prefs: PreferencesManager,
    internal val store: CursorSessionStore
) : ViewModel() {

    internal val _cliBlock = MutableStateFlow<CursorCliBlock?>(null)

    internal val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())

    internal val _selected = MutableStateFlow<CursorSession?>(null)

    internal val _error = MutableStateFlow<String?>(null)

    internal val _openingContinuation = MutableStateFlow(false)

    internal val _continuationTarget = MutableStateFlow<String?>(null)

    private val _selectedModelId = MutableStateFlow<String?>(null)

    var continuationPrepareInterrupted: Boolean = false
        internal set
    internal var continuationAutoChecks: Int = 0

    /** Opens the desktop continuation for the selected desktop-app thread. */
    fun openContinuation() {
        openContinuation(automatic = false)
    }

    fun refreshUsage(force: Boolean = false) {
        viewModelScope.launch { refreshUsageIfNeeded(force) }
    }

    private suspend fun refreshUsageIfNeeded(force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!CursorUsagePolicy.shouldRefresh(lastUsageFetchMs, now)) return
        // The timestamp is recorded before the request, so a failed fetch still counts toward the
        // refresh interval.
        lastUsageFetchMs = now
        // A failed request, a null result or a null official window leaves the previous snapshot
        // in place.
        val usage = runCatching { api.getCursorUsage() }.getOrNull() ?: return
        val official = CursorUsagePolicy.officialWindow(
            usage.remainingCents, usage.limitCents,
            usage.usedPercent, usage.remainingPercent,
            usage.resetsAt
        ) ?: return
        _usageSnapshot.value = official
    }

    private val _officialModels = MutableStateFlow<List<CursorOfficialModel>>(emptyList())
    private val _modelsFetching = MutableStateFlow(false)
    private val _modelsFetchFailed = MutableStateFlow(false)
    private var lastUsageFetchMs: Long = 0L
    private val _usageSnapshot = MutableStateFlow<CursorUsagePolicy.OfficialWindow?>(null)
    @Volatile
    internal var streamGeneration: Long = 0
    fun resumeContinuationIfNeeded() {
        val selected = _selected.value ?: return
        val userId = api.currentUserIdForStorage()
        val sharedCommand = userId
            ?.let { store.continuationCommand(it, selected.id) }
        // A resume happens only when the policy allows it, based on the desktop thread, a stored
        // command and an interrupted prepare.
        if (!CursorContinuationPreparePolicy.shouldResumeAfterForeground(
                selectedIsDesktopThread = selected.isDesktopAppThread,
                hasSharedContinuation = sharedCommand != null,
                prepareWasInterrupted = continuationPrepareInterrupted
            )
        ) return
        openContinuation()
    }

    /** [automatic] runs keep the auto-check count and the current error text. */
    internal fun openContinuation(automatic: Boolean) {
        val selected = _selected.value
            ?.takeIf { it.isDesktopAppThread }
            ?.takeUnless {
                // The open does nothing while the CLI availability line would be shown for this
                // thread.
                CursorCliAvailabilityPolicy.showsLine(
                    _cliBlock.value,
                    requiresCli = true,
                    hasSharedPrepareCommand = _continuationTarget.value != null
                )
            } ?: return
        val userId = api.currentUserIdForStorage() ?: return
        // Only one open runs at a time. A second tap, or an automatic check that lands while a run
        // is in flight, returns here without side effects.
        if (_openingContinuation.value) return
        // Captured before any suspension point. Every write after a suspend checks it against
        // streamGeneration, so a run started for an earlier stream never overwrites state that
        // belongs to the current one.
        val generation = streamGeneration
        _openingContinuation.value = true
        continuationPrepareInterrupted = false
        if (!automatic) {
            continuationAutoChecks = 0
            _error.value = null
        }

        viewModelScope.launch {
            try {
                val sourceQuery = selected.desktopThreadQuery
                val requestKey = store.continuationRequestKey(userId, selected.id)
                CursorContinuationCoordinatorPolicy.decide(
                    CursorContinuationTarget(requestKey, sourceQuery),
                    _continuationTarget.value
                )

                // A stored command skips the prepare entirely and shows the ready text.
                val command = store.continuationCommand(userId, selected.id)
                if (command != null) {
                    if (generation == streamGeneration) {
                        _continuationTarget.value = command
                        _error.value = CursorContinuationPreparePolicy.readyText(L10n.isZh())
                    }
                    return@launch
                }
                store.init(userId)
                // Only STARTED falls through to submit a new prepare. JOIN_PENDING and
                // ALREADY_RUNNING poll the existing job, and READY reads the command the store now
                // holds.
                when (store.beginContinuationPrepare(userId, selected)) {
                    CursorContinuationPreparePolicy.BeginResult.JOIN_PENDING,
                    CursorContinuationPreparePolicy.BeginResult.ALREADY_RUNNING -> {
                        if (generation == streamGeneration) {
                            keepCheckingContinuation(generation)
                        }
                        return@launch
                    }
                    CursorContinuationPreparePolicy.BeginResult.READY -> {
                        val ready = store.continuationCommand(userId, selected.id)
                        if (generation == streamGeneration) {
                            _continuationTarget.value = ready
                            _error.value = null
                        }
                        return@launch
                    }
                    CursorContinuationPreparePolicy.BeginResult.STARTED -> Unit
                }

                val prepared = CursorContinuationPreparePolicy.submitAndPoll(
                    userId,
                    selected,
                    { requestKey ->
                        api.prepareCursorAppContinuationQueued(
                            sourceQuery = sourceQuery,
                            requestKey = requestKey
                        )
                    },
                    { jobId ->
                        api.getCursorAppContinuationPrepareStatus(jobId)
                    }
                )
                // The result is dropped when the generation has changed during the submit and
                // poll.
                if (generation != streamGeneration) return@launch
                when (prepared) {
                    is CursorContinuationPreparePolicy.Result.Ready -> {
                        store.completeContinuationPrepare(
                            userId,
                            selected.id,
                            prepared.continuation
                        )
                        _continuationTarget.value = prepared.continuation
                        _error.value = null
                    }
                    is CursorContinuationPreparePolicy.Result.Failed -> {
                        // A null message becomes an empty string before it is classified.
                        val msg = prepared.error.localizedMessage.orEmpty()
                        when (CursorContinuationPreparePolicy.classify(msg)) {
                            CursorContinuationPreparePolicy.FailureKind.EXPIRED -> {
                                // An expired continuation is removed from the store so the next
                                // open prepares a fresh one.
                                store.clearContinuationOnly(userId, selected)
                                _continuationTarget.value = null
                                _error.value = CursorContinuationPreparePolicy.expiredActionText(L10n.isZh())
                            }
                            CursorContinuationPreparePolicy.FailureKind.NOT_OPEN -> {
                                keepCheckingContinuation(generation)
                            }
                            CursorContinuationPreparePolicy.FailureKind.TIMEOUT,
                            CursorContinuationPreparePolicy.FailureKind.LOCAL_QUEUE_FULL -> {
                                _error.value = CursorContinuationPreparePolicy.retryActionText(
                                    L10n.isZh(),
                                    when (CursorContinuationPreparePolicy.classify(msg)) {
                                        CursorContinuationPreparePolicy.FailureKind.LOCAL_QUEUE_FULL ->
                                            CursorContinuationPreparePolicy.FailureKind.LOCAL_QUEUE_FULL
                                        else -> CursorContinuationPreparePolicy.FailureKind.TIMEOUT
                                    }
                                )
                            }
                            CursorContinuationPreparePolicy.FailureKind.OFFLINE -> {
                                _error.value = CursorContinuationPreparePolicy.retryActionText(
                                    L10n.isZh(),
                                    CursorContinuationPreparePolicy.FailureKind.OFFLINE
                                )
                            }
                            else -> {
                                _error.value = CursorContinuationPreparePolicy.failText(
                                    L10n.isZh(),
                                    CursorContinuationPreparePolicy.classify(msg)
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Only offline exceptions mark the prepare interrupted and start polling. Any
                // other exception ends the run with the current error text unchanged.
                if (generation == streamGeneration &&
                    CursorContinuationPreparePolicy.classify(e.localizedMessage.orEmpty()) ==
                    CursorContinuationPreparePolicy.FailureKind.OFFLINE
                ) {
                    // Keep the automatic verifier running while offline.
                    continuationPrepareInterrupted = true
                    keepCheckingContinuation(generation)
                }
            } finally {
                // The flag is cleared only by a run of the current generation. A stale run leaves
                // it alone.
                if (generation == streamGeneration) {
                    _openingContinuation.value = false
                }
            }
        }
    }

    internal fun keepCheckingContinuation(generation: Long) {
        // Set before the cap check, so a return to the foreground can restart the open even after
        // the automatic checks run out.
        continuationPrepareInterrupted = true
        _error.value = CursorContinuationPreparePolicy.pendingText(L10n.isZh())
        // The delay list caps how many automatic checks run. For a three-entry list, calls 0 to 2
        // schedule a check and the fourth returns here, leaving the pending text and the
        // interrupted flag set.
        val delayMs = CursorContinuationPreparePolicy.AUTO_CHECK_DELAYS_MS
            .getOrNull(continuationAutoChecks) ?: return
        continuationAutoChecks++
        viewModelScope.launch {
            kotlinx.coroutines.delay(delayMs)
            // Checked again after the delay, because the stream may have changed while waiting.
            if (generation != streamGeneration) return@launch
            val selected = _selected.value?.takeIf { it.isDesktopAppThread } ?: return@launch
            val userId = api.currentUserIdForStorage() ?: return@launch
            val key = store.continuationRequestKey(userId, selected.id)
            val status = api.getCursorAppContinuationPrepareStatus(key)
            // Checked again after the status request returns.
            if (generation != streamGeneration) return@launch
            when (CursorContinuationPreparePolicy.statusAction(status)) {
                // An automatic open keeps continuationAutoChecks, so chained checks still count
                // against the same cap.
                CursorContinuationPreparePolicy.StatusAction.READY -> openContinuation(automatic = true)
                CursorContinuationPreparePolicy.StatusAction.PENDING -> keepCheckingContinuation(generation)
                CursorContinuationPreparePolicy.StatusAction.TERMINAL -> {
                    _error.value = CursorContinuationPreparePolicy.retryActionText(
                        L10n.isZh(),
                        CursorContinuationPreparePolicy.classify("terminal")
                    )
                }
            }
        }
    }

    // ── Actions ──

    fun enterNew(cwd: String) {
        select(CursorSession.draft(cwd))
    }

    /**
     * Fetches the official model catalog. A failed fetch keeps the previous catalog;
     * failure is only surfaced when there is no catalog to show.
     */
    fun refreshModels() {
        viewModelScope.launch {
            // The check and the set run without a suspension between them, so overlapping calls
            // start one fetch.
            if (_modelsFetching.value) return@launch
            _modelsFetching.value = true
            try {
                // A failed request or invalid JSON is a failed fetch, not an empty official catalog.
                val parsed = runCatching { cursorOfficialModels(api.getCursorModels()) }
                parsed
                    .onSuccess { models ->
                        _officialModels.value = CursorModelCatalogPolicy.keepLastCatalog(
                            _officialModels.value, models
                        )
                        // An empty result is never persisted, so a stored catalog is not replaced
                        // by nothing.
                        if (models.isNotEmpty()) {
                            persistCatalog(models)
                        }
                        // An empty success marks the fetch failed only when no earlier catalog is
                        // kept.
                        if (models.isNotEmpty()) {
                            _modelsFetchFailed.value = false
                        } else if (_officialModels.value.isEmpty()) {
                            _modelsFetchFailed.value = true
                        }
                    }
                    .onFailure {
                        if (_officialModels.value.isEmpty()) _modelsFetchFailed.value = true
                    }
            } finally {
                _modelsFetching.value = false
            }
        }
    }

    fun applySelectedModel(id: String) {
        // The selection shows at once. Persistence happens afterwards in its own coroutine.
        _selectedModelId.value = id
        viewModelScope.launch { prefs.setCursorModel(id) }
    }

    /** Distinct trimmed, non-blank session workspaces, in session order. */
    fun getKnownProjectCwds(): List<String> {
        // toSet keeps first-seen order. For example, [" a", "a ", "", "b"] gives ["a", "b"].
        return _sessions.value
            .map { it.workspace.trim() }
            .filter { it.isNotEmpty() }
            .toSet()
            .toList()
    }

    companion object

    /** Card label of the selected model; falls back to a description when it is not in the catalog. */
    fun modelChipText(): String {
        // This id is used when no model has been chosen.
        val selectedId = _selectedModelId.value ?: "cursor-grok-4.6-high-fast"
        // An id missing from the catalog is described from the id itself.
        val model = _officialModels.value.firstOrNull { it.id == selectedId }
            ?: CursorModelCatalogPolicy.describe(selectedId, selectedId)
        return CursorModelCatalogPolicy.cardLabel(
            model.familyLabel, model.effort, model.fast, model.familyId
        )
    }
}
