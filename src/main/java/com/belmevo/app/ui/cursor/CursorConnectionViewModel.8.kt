package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.util.AgentSessionAdoptedEvents
import com.belmevo.app.util.L10n
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class CursorConnectionViewModel(
    internal val api: QuanemexCloudAPI,
    internal val displayMode: AgentDisplayMode,
    internal val store: CursorSessionStore
) : ViewModel() {
    internal val _sessions = MutableStateFlow<List<CursorSession>>(emptyList())
    internal val _selected = MutableStateFlow<CursorSession?>(null)

    /** Pending prompts of [pendingAccount]. */
    internal var pendingSends: List<CursorPendingSend> = emptyList()
    /** Account whose pending prompts and writable twins are loaded. */
    internal var pendingAccount: String? = null
    /** Durable desktop-origin → acp-* continuation targets for the current account. */
    internal var writableTwins: Map<String, String>? = null
    internal val _continuationTarget = MutableStateFlow<String?>(null)

    internal val reconciliationJobs = mutableMapOf<String, Job>()
    @Volatile internal var streamGeneration = 0L
    internal var streamJob: Job? = null
    internal var catchUpJob: Job? = null
    private val _stopRequestedTarget = MutableStateFlow<String?>(null)

    internal var executionSession: CursorSession? = null
    internal var sourceSession: CursorSession? = null
    private var executionRevision: String? = null
    private var draftOriginId: String? = null
    private var contextCheckpoint: CursorContextCheckpoint? = null
    private var sourceScopeUnverified = false
    internal var olderHistoryRequest: String? = null
    internal var olderHistoryStartCursor: Pair<String, Long>? = null

    companion object

    private fun loadPendingAccount() {
        val id = api.currentUserIdForStorage() ?: return
        if (pendingAccount != id) {
            // Switching accounts cancels every reconciliation job of the previous account before
            // that account's pending prompts and twins are replaced.
            reconciliationJobs.values.forEach(Job::cancel); reconciliationJobs.clear()
            pendingAccount = id
            pendingSends = store.loadPending(id).map { pending ->
                // Anything left unsubmitted by an earlier run is marked as not sent.
                if (!pending.submitted && (!pending.waitingForBinding || pending.preparingAttachments) && pending.localFailure == null) {
                    pending.copy(
                        localFailure = L10n.cursorNotSent)
                } else pending
            }
            writableTwins = store.loadWritableTwins(id)
        }
    }

    /**
     * Binds the selected session to its remote ACP execution, then restarts history and
     * streams for that execution.
     */
    private suspend fun adoptExecution(
        paperId: String,
        canonicalSessionId: String,
        fallbackRevision: String?,
        knownBinding: JSONObject?
    ) {
        val id = paperId
        val acp = canonicalSessionId
        if (CursorNewSessionAdoptPolicy.isProvisional(acp)) return
        val selected = _selected.value ?: return
        val user = api.currentUserIdForStorage() ?: return
        // Captured before any await so later checks can tell whether a newer selection or stream
        // restarted in between.
        val generation = streamGeneration
        // The draft origin keeps matching after a provisional selection has been replaced by its
        // canonical execution.
        if (selected.id != id && draftOriginId != id) return
        // Already bound to this execution with control, so adopting again would only restart
        // streams.
        if (executionSession?.id == acp && executionSession?.controllable == true) return
        // A binding from the caller is used as is; otherwise it is fetched, and a failed fetch counts as none.
        val binding = knownBinding ?: runCatching {
            api.getCursorBinding(selected.originSessionId ?: id)
        }.getOrNull()?.optJSONObject("binding")
        // Any await above can straddle a selection or account change.
        if (generation != streamGeneration || api.currentUserIdForStorage() != user) return
        // A binding that names another execution rejects this adoption; no binding at all lets it
        // through.
        binding?.stringOrNull("sessionId")?.let { verified -> if (verified != acp) return }
        val visibleSource = binding?.stringOrNull("originSessionId")
        // When the execution differs from the selected id, the binding's origin must be the
        // selected session's origin, or the paper id when none is set.
        visibleSource?.let { required -> if (acp != selected.id && required != (selected.originSessionId ?: id)) return }
        if (selected.isDesktopAppThread) {
            if (visibleSource == selected.id &&
                binding?.stringOrNull("sourceDeviceId") == selected.sourceDeviceId) {
                _continuationTarget.value = acp
            }
            // A desktop app thread only records the continuation target; it is never replaced.
            return
        }
        if (selected.sourceDeviceId.isNotEmpty() && binding != null &&
            binding.stringOrNull("sourceDeviceId")?.let { it != selected.sourceDeviceId } == true) {
            return
        }
        // A binding without a checkpoint keeps the one already held.
        contextCheckpoint = CursorContextCheckpoint.fromJson(
            binding?.optJSONObject("contextCheckpoint")
        ) ?: contextCheckpoint
        // Without any checkpoint the source scope cannot be verified.
        sourceScopeUnverified = contextCheckpoint == null
        val canonical = runCatching { api.getCursorSession(acp) }.getOrNull()?.optJSONObject("session")
        // If the selection, account or stream changed while the session resolved, keep the newer state.
        if (_selected.value?.id != selected.id ||
            api.currentUserIdForStorage() != user || streamGeneration != generation) return
        // Fallback used when the canonical session cannot be fetched: it is not controllable and
        // shows as a terminal.
        val hydrated = canonical?.let { CursorSession.fromJson(it) } ?: CursorSession(
            id = acp,
            title = selected.title,
            workspace = selected.workspace,
            sourceDeviceId = selected.sourceDeviceId.ifBlank {
                binding?.stringOrNull("sourceDeviceId") ?: ""
            },
            backend = "legacy_acp",
            executionKind = "acp",
            controllable = false,
            acpSessionId = acp,
            presentation = "terminal")
        val sourceDevice = selected.sourceDeviceId.ifBlank {
            binding?.stringOrNull("sourceDeviceId") ?: ""
        }
        // Only adopt an execution reported for the same source device.
        if (sourceDevice.isBlank() || hydrated.sourceDeviceId != sourceDevice) return
        val visibleOrigin = visibleSource ?: selected.originSessionId
        val execution = hydrated.copy(
            title = selected.title,
            repositoryId = selected.repositoryId.ifBlank { hydrated.repositoryId },
            repositoryName = selected.repositoryName.ifBlank { hydrated.repositoryName },
            originSessionId = visibleOrigin)
        // Reuses the listed origin session only when it is on the same device; otherwise a
        // restored placeholder stands in.
        sourceSession = visibleOrigin?.let { origin ->
            _sessions.value.firstOrNull { it.id == origin && it.sourceDeviceId == execution.sourceDeviceId }
                ?: CursorSession.restored(origin, title = selected.title).copy(
                    sourceDeviceId = execution.sourceDeviceId)
        }
        executionSession = execution
        // Any stale entry with the execution id is dropped first, so the list holds exactly one
        // copy.
        _sessions.value = CursorContinuationListPolicy.merge(
            _sessions.value,
            _sessions.value.filterNot { it.id == acp } + execution)
        // Null when no account is signed in or no stop is stored for this execution.
        _stopRequestedTarget.value = api.currentUserIdForStorage()
            ?.let { store.loadStop(it, execution.id) != null }
            ?.let { if (it) execution.id else null }
        // Precedence is caller, then binding, then canonical session.
        executionRevision = fallbackRevision
            ?: binding?.stringOrNull("capabilityRevision")
            ?: canonical?.stringOrNull("capabilityRevision")
        execution.originSessionId?.let { origin -> rememberWritableTwin(origin, acp) }
        // Persist only after verifying this remote binding remains current for the account.
        binding?.let { b -> pendingAccount?.let { store.saveBinding(it, id, b) } }
        // A provisional session takes the canonical id, and its pending sends move with it.
        if (CursorNewSessionAdoptPolicy.isProvisional(selected.id)) {
            // Remembered so a later adoption for the old provisional id still passes the selection
            // check.
            draftOriginId = selected.id
            _selected.value = execution
            displayMode.setCurrentSession("cursor", acp, execution.workspace)
            pendingSends = pendingSends.map { saved ->
                if (saved.paperId == id) saved.copy(
                    desktopOriginSessionId = acp) else saved }
            persistPending()
            AgentSessionAdoptedEvents.emit("cursor", acp, requireVisibleSession = true)
        }
        _selected.value = execution
        // Bumping the generation makes older in-flight history and stream work discard their
        // results.
        cancelHistoryRefresh(); setStreamGeneration(streamGeneration + 1)
        olderHistoryRequest = null; olderHistoryStartCursor = null
        // The cached transcript is restored before history and streaming; catch-up waits for it.
        val attachGeneration = streamGeneration
        val previousStream = streamJob; val previousCatchUp = catchUpJob
        val restored = CompletableDeferred<Unit>()
        val attach = viewModelScope.launch {
            sourceSession?.let { source -> launch { restoreCachedPaper(source) } }
            restoreCachedPaper(execution); restored.complete(Unit)
            // A newer adoption during the restore owns history and streaming, so this one stops
            // here.
            if (attachGeneration != streamGeneration) return@launch
            fetchHistoryTail(execution, true)
            // Completes the gate even when the attach job is cancelled or fails, so catch-up never
            // waits forever; a second completion is ignored.
            stream(acp) }.also { it.invokeOnCompletion { _ -> restored.complete(Unit) } }
        streamJob = attach
        catchUpJob = viewModelScope.launch { catchUpAfterRestore(restored, execution) }
        // The new jobs are recorded before the previous ones are cancelled, so the stream fields
        // never point at a cancelled job.
        previousStream?.cancel(); previousCatchUp?.cancel(); publishStreams()
        viewModelScope.launch { drainFollowUps() }
    }

}
