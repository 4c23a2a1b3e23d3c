package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {
    private val api = QuanemexCloudAPI()
    private val e2eCodec = E2ECodec

    private val _open = kotlinx.coroutines.flow.MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)

    private val _pending = kotlinx.coroutines.flow.MutableStateFlow<QuanemexCloudAPI.GrokEvent?>(null)
    private val _confirming = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val _hasOlder = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val _catchUpFailed = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val _olderPageFailed = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val _isWorking = kotlinx.coroutines.flow.MutableStateFlow(false)
    private var after = 0

    private var historyGeneration = 0
    internal var historyInFlight = false
    internal var recoveryPaused = false
    internal var lastCatchUpMs: Long? = null
    private var recoveryJob: Job? = null
    private var firstScreenJob: Job? = null
    private var sourceEpoch: String? = null
    private var historyMediaCapable = false

    internal lateinit var requestScope: GrokHistoryRequestScope

    /**
     * Retry the older page that failed.
     */
    fun retryOlderPage() {
        if (!_hasOlder.value) return
        // The failure flag is cleared even when no session is open.
        _olderPageFailed.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch { loadEarlier(key) }
    }

    fun retryAttachment(ref: String) {
        if (!historyMediaCapable) return
        val epoch = sourceEpoch ?: return
        currentMediaLoader().retry(ref, epoch)
    }

    fun pauseHistoryRecovery() {
        recoveryPaused = true
        cancelHistoryRecoveryWork()
        stopPolling()
    }

    private fun cancelHistoryRecoveryWork() {
        recoveryJob?.cancel()
        firstScreenJob?.cancel()
        // Read before cancelling, since cancelling may change what this reports.
        val canPatchMedia = ownsMedia()
        val cancelledMedia = cancelHistoryMedia()
        if (canPatchMedia) {
            // Media that was still loading goes back to pending.
            val pending = cancelledMedia.filter { ref ->
                paperMedia(ref)?.state == "loading"
            }
            if (pending.isNotEmpty()) patchMedia(pending, "pending", null, null)
        }
    }

    fun resumeHistoryRecovery() {
        // Only a paused state resumes, so repeated calls do nothing.
        if (!recoveryPaused) return
        recoveryPaused = false
        resetRecoveryBudget()
        startWatching()
        if (!historyVerified || _catchUpFailed.value || _olderPageFailed.value) {
            // Draft sessions have no server history to reload.
            _open.value?.key?.takeIf { !GrokNewSessionPolicy.isDraft(it) }?.let { key ->
                viewModelScope.launch {
                    loadHistory(key, GrokHistoryPinReason.BACKGROUND_RECONCILE)
                }
            }
        }
        if (historyMediaCapable) {
            val epoch = sourceEpoch
            val pending = pendingMediaRefs()
            if (epoch != null && pending.isNotEmpty()) {
                requestHistoryMedia(pending, epoch, true)
            }
        }
    }

    /**
     * Map decoded history turns to blocks, decrypting each entry's text first.
     */
    private fun mapped(turns: List<GrokHistoryDecodedTurn>): List<GrokBlock> =
        turns.map { turn ->
            val displayed = GrokHistoryRecoveryPolicy.displayTurn(
                turn.copy(text = e2eCodec.decryptEntryText(requestScope.sessionId, turn.text)),
                L10n.isZh(),
            )
            GrokBlock(
                id = displayed.id,
                kind = displayed.kind,
                text = displayed.text,
                fromUser = displayed.kind == "user",
                media = displayed.media
                    .takeIf { it.isNotEmpty() }
                    ?.map { it.toCcMedia() },
            )
        }

    fun answerPending(allow: Boolean) {
        val sessionAtRequest = _open.value ?: return
        val promptId = _pending.value?.promptId ?: return
        // Blocks a second answer while one is in flight.
        if (_confirming.value) return
        // Generation and account are taken before launch so a reply for a session that has since
        // changed can be recognised and ignored.
        val generation = historyGeneration
        val account = accountId()
        _confirming.value = true
        viewModelScope.launch {
            if (!answerPendingIsCurrent(account, generation, sessionAtRequest, promptId)) return@launch
            val result = runCatching {
                api.answerGrokPermission(sessionAtRequest.key, promptId, allow)
            }.getOrElse { e ->
                if (e is CancellationException) throw e
                // Any other failure counts as neither accepted nor resolved, so the prompt stays
                // and confirming is cleared for a retry.
                false to false
            }
            // A cancel during the request must not change state, and a reply that arrives after an
            // account, generation or prompt change is dropped.
            if (!coroutineContext.isActive ||
                !answerPendingIsCurrent(account, generation, sessionAtRequest, promptId)
            ) return@launch
            val (accepted, resolved) = result
            // If accepted but not resolved, confirming stays true until a later event settles the
            // prompt.
            when {
                resolved -> {
                    _pending.value = null
                    _confirming.value = false
                }
                !accepted -> {
                    _confirming.value = false
                }
            }
            pull()
            if (isCurrentObservation(account, generation, sessionAtRequest.key)) refresh()
        }
    }

    private fun answerPendingIsCurrent(
        account: String,
        generation: Int,
        session: QuanemexCloudAPI.GrokSession,
        promptId: String,
    ): Boolean =
        isCurrentObservation(account, generation, session.key) &&
            _pending.value?.promptId == promptId

    private suspend fun pull() {
        val session = _open.value ?: return
        if (GrokNewSessionPolicy.isDraft(session.key)) return
        val generation = historyGeneration
        val account = accountId()
        val fromSeq = GrokWatchPolicy.liveAfter(after)
        // A cursor of zero or less means there is no live position, so history is checked instead
        // of fetching events.
        if (fromSeq <= 0) {
            val runningHistoryCheck = GrokWatchPolicy.shouldRefetchHistory(
                historyVerified = historyVerified,
                isWorking = _isWorking.value,
                recoveryAllowed = recoveryAllowed,
                recoveryPaused = recoveryPaused,
            )
            if (runningHistoryCheck) {
                val canStart = GrokWatchPolicy.shouldStartHistoryFetch(
                    inFlight = historyInFlight,
                    recoveryPaused = recoveryPaused,
                )
                if (canStart) {
                    loadHistory(
                        session.key,
                        if (historyVerified) GrokHistoryPinReason.CATCH_UP
                        else GrokHistoryPinReason.BACKGROUND_RECONCILE,
                    )
                    // Set only when a fetch really started, not when one was skipped.
                    lastCatchUpMs = System.currentTimeMillis()
                }
            }
            return
        }
        val eps = runCatching { api.grokEvents(session.key, fromSeq) }.getOrNull() ?: return
        // The fetch suspends, so results for a session or account that changed meanwhile are
        // dropped.
        if (!isCurrentObservation(account, generation, session.key)) return
        for (ev in eps) {
            // Events at or below the cursor are duplicates; the cursor only moves forward.
            if (ev.seq <= after) continue
            after = ev.seq
            if (ev.kind == "device_tool_call") {
                handleDeviceTool(ev)
            } else {
                ingestLive(ev)
            }
        }
        persistCache(session.key)
    }

}
