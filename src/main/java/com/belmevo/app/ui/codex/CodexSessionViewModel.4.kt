package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.cc.AgentTranscriptWindowPolicy
import com.belmevo.app.util.PhoneNetworkReachability
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val e2eKeyStore: E2EKeyStore,
    private val appContext: Context,
    val engine: String,
    private val agentDisplayMode: AgentDisplayMode,
) : ViewModel() {

    private companion object {
        /**
         * Held by every instance of this view model, so atomic-create preference reads never
         * interleave across sessions sharing one process.
         */
        val atomicCreatePreferencesLock = Any()
    }

    private val modelSettings = CodexSessionSettingsController(api, engine)
    private val accessoryAdapter = CodexAccessoryAdapter(api, engine)

    private var sessionId: String = ""
    private var cwd: String = ""
    private var sourceDeviceId: String? = null
    private var interruptAccountId: String? = null
    private var openIn: String? = null
    private var ownedDraftToken: String? = null
    private var anchored = false
    private var localOlderMissingAt: Int? = null
    private var reconcileRead: Deferred<Boolean>? = null
    private var reconcileRetry: Job? = null

    private var total: Int = 0
    internal var committedStartIndex = 0
        private set
    private val entries = mutableListOf<CCEntry>()
    private var entriesVersion = 0
    private val _hasOlder = MutableStateFlow(false)
    val hasOlder: StateFlow<Boolean> = _hasOlder
    private val _sourceMissing = MutableStateFlow(false)
    private val _contextQuestion = MutableStateFlow<CodexBlock?>(null)
    private val _syncState = MutableStateFlow(CodexSyncState.Syncing)
    private val _attaching = MutableStateFlow(false)
    private val _externalOpenNotice = MutableStateFlow<String?>(null)

    private val pending = mutableListOf<PendingBubble>()
    private var started = false
    private var observationAttached = false
    private var historyReadFailing = false

    // Atomic-create state is stored per signed-in user.
    private val atomicCreatePrefs: SharedPreferences by lazy {
        // With no signed-in user, state falls into one shared "signed_out" bucket.
        CodexAtomicCreateSlot.preferences(appContext, api.currentUserIdForStorage() ?: "signed_out")
    }

    private val phoneOnline: Boolean
        get() = PhoneNetworkReachability.online(appContext).value

    private fun now(): Long = System.currentTimeMillis()

    /**
     * Returns null when no intent is stored, when it differs from expectedIntentId, or when
     * bubbleId, cwd or text is absent; a partial record is never returned.
     */
    private fun atomicCreateSnapshot(expectedIntentId: String? = null): AtomicCreateSnapshot? = synchronized(
        atomicCreatePreferencesLock) {
        val prefs = atomicCreatePrefs
        val intentId = prefs.getString("intentId", null) ?: return@synchronized null
        if (expectedIntentId != null && intentId != expectedIntentId) return@synchronized null
        AtomicCreateSnapshot(
            intentId = intentId,
            bubbleId = prefs.getString("bubbleId", null) ?: return@synchronized null,
            cwd = prefs.getString("cwd", null) ?: return@synchronized null,
            text = prefs.getString("text", null) ?: return@synchronized null,
            createdAt = prefs.getLong("createdAt", 0L),
            deliveryState = prefs.getString("deliveryState", null),
            checkAgainAvailable = prefs.getBoolean("checkAgainAvailable", false),
        )
    }

    fun start(
        resumeSessionId: String,
        cwd: String,
        externalOpenIn: String? = null,
        sourceDeviceId: String? = null,
    ) {
        // Runs before the started check, so a repeated start still renews the watch lease. Empty
        // and "new" ids have no server session to watch.
        if (resumeSessionId.isNotEmpty() && resumeSessionId != "new") CodexWatchLeases.shared.opened(engine, resumeSessionId)
        startWaitingSignals()
        // Later calls only resume foreground work; the setup below runs once per view model.
        if (started) {
            onForeground()
            return
        }
        started = true
        observationAttached = true
        accessoryAdapter.start()
        setSessionId(resumeSessionId)
        modelSettings.open(sessionId)
        this.cwd = cwd
        this.sourceDeviceId = sourceDeviceId
        interruptAccountId = api.currentUserIdForStorage()
        restoreInterrupt()
        restoreContinuation()
        openIn = externalOpenIn
        // "new" has no server session id yet; pending sends are restored by "new" and the cwd.
        when (sessionId) {
            "new" -> {
                startAtomicCreateRecovery()
                restorePendingSends("new", cwd)
            }
            else -> restorePendingSends(resumeSessionId, cwd)
        }
        _externalOpenNotice.value = codexExternalOpenNotice(externalOpenIn)
        if (resumeSessionId == "new") {
            // Adopt the current draft only when it was captured for the same cwd.
            val fromDraft = agentDisplayMode.currentSessionRef(engine).value?.takeIf {
                // Otherwise the current ref is reset to "new" for this cwd and re-read, which can
                // still yield null and leave no owned draft token.
                it.cwd == cwd && it.draftToken != null && (it.key == "new" || it.adoptedFromDraft)
            } ?: agentDisplayMode.setCurrentSession(engine, "new", cwd)
                .let { agentDisplayMode.currentSessionRef(engine).value?.takeIf { ref -> ref.key == "new" && ref.cwd == cwd } }
            ownedDraftToken = fromDraft?.draftToken
            observeDraftAdoption()
            // A new session waits for its first send.
            _attaching.value = false
            _syncState.value = CodexSyncState.Live
            rebuild()
            // Route by the engine carried by the auto-send request.
            val auto = agentDisplayMode.pendingAutoSend.value
                ?.takeIf { it.engine == "codex" }
            if (auto != null) {
                agentDisplayMode.consumeAutoSend()
                send(auto.prompt)
            }
            return
        }
        viewModelScope.launch {
            // Paint the cached transcript first; null means the session or user changed meanwhile.
            val painted = restoreCachedPaper(resumeSessionId) ?: return@launch
            // With nothing painted, reconcile is forced to fetch in full.
            val coldStart = !painted
            if (coldStart) _attaching.value = true
            // Make sure the E2E session key exists before reconciling; failures are ignored.
            runCatching { e2eKeyStore.ensureSessionKey(api, engine, resumeSessionId) }
            val keyToken = beginHistoryPublication()
            startSync()
            startWatchdog()
            startKeepalive()
            startHistorySignals()
            // A thrown reconcile counts as an uncovered tail, so the publication is released as
            // failed instead of left open.
            val tailCovered = runCatching { reconcile(forceFull = coldStart) }.getOrDefault(false)
            releaseHistoryPublication(keyToken, failed = !tailCovered)
            val cleanId = resumeSessionId.takeIf { it != "new" && it.isNotBlank() }
            // A missing source still marks the path ready because no remote tail can be expected.
            if (cleanId != null) if (tailCovered || _sourceMissing.value) agentDisplayMode.markCodexMacPathReady() else agentDisplayMode.markCodexMacPathFailed()
            publishHistoryOpenStatus()
            // Ask whether older pages exist once entries are present.
            if (entries.isNotEmpty()) refreshOlderPageStatus()
            recoverPendingControl()
        }
    }

    private suspend fun restoreCachedPaper(resumeSessionId: String): Boolean? {
        // Captured before the IO hop so a sign-out or account switch during the read is detected.
        val userAtEntry = api.currentUserIdForStorage()
        val cachedPaper: CCTranscriptSlice? = withContext(Dispatchers.IO) {
            this@CodexSessionViewModel.cachedPaper(resumeSessionId)
        }
        // The open session or the signed-in user changed while the cache was read.
        if (sessionId != resumeSessionId || api.currentUserIdForStorage() != userAtEntry) return null
        // An empty cached slice is treated the same as no cache.
        val paper = cachedPaper?.takeIf { it.entries.isNotEmpty() } ?: return false
        // Populate the context question from the latest user entry of the cached paper.
        paper.entries.indexOfLast { it.kind == "user_text" }.takeIf { it >= 0 }?.let { i ->
            _contextQuestion.value = CodexBlock(codexCommittedBlockId(paper.startIndex + i), CodexBlockKind.User, paper.entries[i].text ?: "")
        }
        // Paint a bounded tail of the cache instead of projecting all of it.
        val cachedPlan = AgentTranscriptWindowPolicy.cachedPaper(
            cachedEntryCount = paper.entries.size,
            preserveLiveTail = paper.entries.any { it.kind == "user_text" },
            firstAvailableIndex = paper.startIndex,
        )
        entries.clear()
        entries.addAll(paper.entries.drop(cachedPlan.tailStart).take(cachedPlan.tailCount))
        // Bumped on every replacement of entries so consumers can detect the change.
        entriesVersion += 1
        // Keeps the absolute index of the first kept entry, e.g. startIndex 100 with tailStart 40
        // gives 140, so block ids stay stable.
        committedStartIndex = paper.startIndex + cachedPlan.tailStart
        setDetachedTail(null)
        localOlderMissingAt = null
        total = paper.total
        anchored = true
        setRestoredCachedPaper(true)
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
        // Cached entries may be stale, so the state stays Syncing until reconcile confirms the
        // tail.
        _syncState.value = CodexSyncState.Syncing
        rebuild()
        _attaching.value = false
        refreshOlderPageStatus()
        return true
    }

}
