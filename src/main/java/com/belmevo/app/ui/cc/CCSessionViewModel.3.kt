package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.CCBridgeOfflineException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.codex.CodexWatchLeases
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CCSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val e2eKeyStore: E2EKeyStore,
    private val agentDisplayMode: AgentDisplayMode,
    private val engine: String,
) : ViewModel() {
    /**
     * The lambdas read engine and sessionId on each call, so the adapter sees the id that start()
     * assigns after construction.
     */
    private val accessoryAdapter = CCAccessoryAdapter(
        api = api,
        scope = viewModelScope,
        engine = { engine },
        sessionId = { sessionId },
    )

    private val _syncState = MutableStateFlow<CCSyncState>(CCSyncState.Connecting)
    private val _attaching = MutableStateFlow<Boolean?>(null)
    private val _sourceMissing = MutableStateFlow(false)
    /* Fatal sync error; cleared by retry(). */
    private val _fatalError = MutableStateFlow<String?>(null)
    /* True while an older page can still be paged in. */
    private val _hasOlder = MutableStateFlow(false); val hasOlder: StateFlow<Boolean> = _hasOlder
    private val _todoList = MutableStateFlow<CCTodoList?>(null)

    // Committed transcript rows.
    private val entries = mutableListOf<CCEntry>()
    private var entriesVersion = 0

    var sessionId = ""
        private set
    private var cwd = ""
    private val archiveDirty = CCArchiveDirtyRanges()
    private var detachedTail: DetachedTail? = null
    private var started = false
    private var historyReadPending = false
    private var runnerPresumedDead = false
    private var streamJob: Job? = null
    private var lastKnownEntryCount: Int? = null
    /* Absolute transcript index of the first committed entry. */
    private var committedStartIndex = 0

    /* True once rows restored from the local cache have been painted. */
    private var paintedFromCache = false

    /* Consecutive failed reconciliations; reset on success. */
    private var reconcileMisses = 0

    private var windowHiddenCarry = false

    private var total = 0
    private var anchored = false
    private var askAccountId: String? = null

    fun start(resumeSessionId: String, cwd: String) {
        // The watch lease is opened on every start, including a return to a session, but never for
        // "new" or an empty id.
        if (resumeSessionId.isNotEmpty() && resumeSessionId != "new") {
            CodexWatchLeases.shared.opened(engine, resumeSessionId)
        }
        // A second start() call skips all setup below, including restoring the outbox and reading
        // history.
        if (started) {
            /* Already started: this is a return to the session. */
            resumeAfterReturn()
            return
        }
        started = true
        accessoryAdapter.start()
        sessionId = resumeSessionId
        askAccountId = api.currentUserIdForStorage()
        restoreAskDraft()
        this.cwd = cwd
        restoreOutbox(resumeSessionId)

        // New session: nothing to restore.
        if (resumeSessionId == "new") {
            _attaching.value = false
            _syncState.value = CCSyncState.Live
            rebuild()
            prewarm()
            /* Consume a prompt queued for auto-send on the cc engine and send it. */
            val staged = agentDisplayMode.pendingAutoSend.value
            if (staged != null && staged.engine == "cc") {
                agentDisplayMode.consumeAutoSend()
                send(staged.prompt)
            }
        } else {
            /* Show a cached checklist immediately. */
            val seededTodos = AgentTranscriptCache.loadTodoList(engine, resumeSessionId)
            if (seededTodos != null) _todoList.value = seededTodos

            viewModelScope.launch {
                /* Account at launch; the restore is dropped if the session or
                 * the account changed while it was loading. */
                val generation = api.currentUserIdForStorage()
                // The loader sets this flag from the IO thread; it is copied into
                // windowHiddenCarry only if the restored slice is applied.
                val usedKeychainInstantPaper = Ref.BooleanRef()
                val history = withContext(Dispatchers.IO) {
                    HistoryWindowStore.loadCCRestoredWindow(
                        api = api,
                        engine = engine,
                        sessionId = resumeSessionId,
                        usedKeychainInstantPaper = usedKeychainInstantPaper,
                    )
                }
                // Both the session id and the account can change while the IO load runs, so either
                // change drops this restore rather than writing one session's rows into another.
                if (sessionId != resumeSessionId || api.currentUserIdForStorage() != generation) return@launch

                val restoredSlice = history.first
                val initial = history.second
                val restoredEntries = initial?.takeIf { it.isNotEmpty() }
                if (restoredEntries != null) {
                    entries.clear(); entries.addAll(restoredEntries)
                    entriesVersion += 1
                    restoredSlice?.let {
                        val dropped = restoredEntries.size - restoredEntries.size
                        committedStartIndex = it.startIndex + dropped
                        windowHiddenCarry = usedKeychainInstantPaper.element
                        total = it.total
                        anchored = true
                        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
                    }
                    // Cached rows may be stale, so the state stays Syncing until reconciliation
                    // confirms them.
                    _syncState.value = CCSyncState.Syncing
                    paintedFromCache = true
                    setRestoredCachedPaper(true)
                    // Checklist rows are refreshed from the transcript only when no cached
                    // checklist was shown.
                    rebuild(refreshTasks = seededTodos == null)
                }
                /* Stay in the attaching state while nothing was restored. */
                if (restoredEntries != null) _attaching.value = false else _attaching.value = true
                historyReadPending = true
                /* Bind the session key before reading history; a failure is ignored. */
                runCatching {
                    e2eKeyStore.ensureSessionKey(api, engine, resumeSessionId)
                }
                // These start after the session-key attempt, whether or not that attempt
                // succeeded.
                startSync(); startWatchdog(); startKeepalive()
                armDegradedDeadline()

                val loaded = runCatching { reconcile() }
                val ok = loaded.getOrDefault(false)
                // A thrown exception counts as a miss, just as a false result does.
                if (!ok) reconcileMisses += 1 else reconcileMisses = 0
                // An offline bridge exception is treated as the relay having accepted the probe,
                // which feeds the load-failed policy below.
                val relayAcceptedProbe = loaded.exceptionOrNull() is CCBridgeOfflineException

                /* Keep attaching only while the read failed, nothing is shown
                 * and the source is not known to be missing. */
                _attaching.value = if (ok || entries.isNotEmpty() || _sourceMissing.value) false else true

                /* cc sessions: mark the session live when history proves the
                 * channel, otherwise report a failed Mac path when the open
                 * policy says so. Other engines go live on a successful read. */
                if (resumeSessionId != "new" && resumeSessionId.isNotBlank() && engine == "cc") {
                    val destinationReady = ccHistoryProvesChannel(ok)
                    if (destinationReady) {
                        agentDisplayMode.markSessionLive("cc")
                    } else if (
                        catchUpRetries.attached &&
                        loaded.exceptionOrNull() !is CCHistoryScopeChanged &&
                        AgentTranscriptOpenPolicy.shouldPaintLoadFailed(
                            entries.isEmpty(), relayAcceptedProbe, false, reconcileMisses,
                        )
                    ) {
                        agentDisplayMode.markCcMacPathFailed()
                    }
                } else if (ok && resumeSessionId != "new" && resumeSessionId.isNotBlank()) {
                    agentDisplayMode.markSessionLive(engine)
                }
            }
        }
    }

    /* Persists the newest 240 committed rows together with the dirty archive
     * ranges. No-op for an empty snapshot or the "new" id. */
    internal fun persistCache() {
        if (sessionId.isEmpty() || sessionId == "new" || entries.isEmpty()) {
            /* Without a session id there is nothing to persist the dirty set against. */
            if (sessionId.isEmpty() || sessionId == "new") archiveDirty.clear()
            return
        }
        // Falls back to the slice total when no entry count has been seen yet.
        val remote = lastKnownEntryCount ?: total
        val detached = detachedTail
        /* Newest 240 committed rows. */
        val held = newestCommitted.takeLast(240)
        val held2 = if (detached == null)
            // The detached tail is passed with its own start so that dirty archive pages covering
            // it are taken too, not only those covering the committed rows.
            listOf(committedStartIndex to entries) else
            listOf(committedStartIndex to entries, detached.start to detached.entries)
        AgentTranscriptCache.saveCCWindow(
            sessionId = sessionId,
            slice = CCTranscriptSlice(
                entries = held,
                startIndex = committedEnd - held.size,
                total = remote,
            ),
            affectedArchivePages = archiveDirty.take(held2, remote),
        )
    }

    private fun markHeldWindowDirty() {
        // The range is half-open: a window from 100 to 340 marks indexes 100 to 339.
        if (entries.isNotEmpty()) archiveDirty.mark(committedStartIndex..<committedEnd)
    }

    private fun invalidateArchive() {
        AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
        // Older pages are dropped first, then the held window is marked dirty so the next
        // persistCache rewrites its archive pages.
        markHeldWindowDirty()
    }

    /* Retries catch-up reads after transient failures. */
    private val catchUpRetries = CCCatchUpRetryScheduler(viewModelScope)

    /* Manual retry: clears the fatal error, restarts the stream and re-reads history. */
    fun retry() {
        _fatalError.value = null
        runnerPresumedDead = false
        if (sessionId.isEmpty() || sessionId == "new") return
        // The old stream is cancelled before a new one starts, so two streams never run for the
        // session.
        streamJob?.cancel()
        startSync()
        retryReadsNow()
    }

    /* Resets the catch-up backoff and schedules a history read right away. */
    fun retryReadsNow() {
        if (sessionId.isEmpty()) return
        if (sessionId == "new") return
        catchUpRetries.reset()
        scheduleHistoryRead()
    }

    /* Schedules a reconciliation through the catch-up retry scheduler. */
    private fun scheduleCatchUpRetry() {
        if (sessionId.isEmpty() || sessionId == "new") return
        catchUpRetries.schedule {
            // Failures are swallowed here; the scheduler decides whether to try again.
            runCatching { reconcile() }
        }
    }

    private fun catchUpConverged() {
        catchUpRetries.reset()
    }
}
