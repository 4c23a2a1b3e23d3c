package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.service.PushReadEvidence
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class GrokChatViewModel(
    internal val api: QuanemexCloudAPI,
    internal val e2eKeys: E2EKeyStore,
    internal val e2eCodec: E2ECodec
) : ViewModel() {
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    internal var committedStart = 0
    private var historyGeneration = 0
    internal var historyInFlight = false
    private var liveMediaReadQueued = false
    internal var recoveryPaused = false
    private var sourceCursorCapable = false
    private var sourceEpoch: String? = null
    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Loading
    internal lateinit var requestScope: GrokHistoryRequestScope
    internal val heldCatchUpEvents = GrokHistoryLiveGate<QuanemexCloudAPI.GrokEvent>()
    private var stagedCatchUp: Pair<GrokHistoryRequestScope, GrokHistoryCatchUpBatch>? = null

    private suspend fun loadHistory(
        sessionId: String,
        reason: GrokHistoryPinReason,
        alreadyClaimed: Boolean = false
    ): Boolean {
        // Draft sessions have no server history to load.
        if (GrokNewSessionPolicy.isDraft(sessionId)) return true
        // Hold live events while a nonempty transcript waits for canonical history.
        if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(requestScope)
        // The session key is fetched in parallel with history, and it is awaited only once the
        // response is known to be current.
        val keyReady = viewModelScope.async { e2eKeys.ensureSessionKey(api, "grok", sessionId) }
        if (!alreadyClaimed) {
            // If another load holds the claim or recovery is paused, this call returns
            // historyVerified and starts no second fetch.
            if (!GrokWatchPolicy.shouldStartHistoryFetch(historyInFlight, recoveryPaused)) {
                return historyVerified
            }
            historyInFlight = true
        }
        val scope = requestScope
        val generation = historyGeneration
        val account = accountId()
        var deliverHeldLive = false
        try {
            if (_blocks.value.isEmpty()) restoreCachedPaper(sessionId, scope.sourceDeviceId)
            // Restoring the cache can suspend, so the observation is checked again before anything
            // is published.
            if (!isCurrentObservation(account, generation, sessionId)) return false
            if (_blocks.value.isEmpty()) {
                historyState = GrokHistorySyncState.Loading
                publishCanvas()
            }
            val sourceCursor = if (GrokHistoryRecoveryPolicy.shouldSendSourceCursor(
                    sourceCursorCapable,
                    sourceEpoch
                )
            ) {
                sourceEpoch
            } else {
                null
            }
            if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(scope)
            val readEvidence = PushReadEvidence.capture("grok", sessionId)
            val page = try {
                // Snapshot of the window shown when the request started. The join and the anchor
                // ids are measured against it.
                val cachedWindow = GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() })
                // A staged batch is reused only when it belongs to this same request scope, so a
                // retry skips the canonical read and continues from the pages it already staged.
                val staged = stagedCatchUp?.takeIf { it.first == scope }?.second
                var fetched = staged?.page
                if (fetched == null) {
                    heldCatchUpEvents.canonicalReadStarted(scope)
                    fetched = api.grokHistory(sessionId, 2, sourceEpoch = sourceCursor)
                    heldCatchUpEvents.capturedTail(scope)
                }
                // Only a response for the current request and observation may be applied.
                if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                    !isCurrentObservation(account, generation, sessionId)
                ) {
                    throw CancellationException("History scope changed")
                }
                // A page with an incomplete body cannot be merged into a cached window. The
                // exception goes through the failure path below.
                if (cachedWindow.turns.isNotEmpty() && !fetched.bodyComplete) {
                    throw IllegalStateException("history_incomplete")
                }
                if (cachedWindow.turns.isEmpty() || fetched.turns.isEmpty()) {
                    fetched
                } else {
                    // Stage a catch-up batch and page earlier history until it joins the cached window.
                    val catchUp = staged ?: GrokHistoryCatchUpBatch(
                        page = fetched,
                        anchorStartIndex = cachedWindow.startIndex,
                        anchorIds = cachedWindow.turns.map { it.sourceId ?: it.id }.toSet()
                    )
                    stagedCatchUp = scope to catchUp
                    while (catchUp.needsEarlier) {
                        val earlier = api.grokHistory(
                            sessionId = sessionId,
                            sinceIndex = catchUp.page.startIndex,
                            rangeStartIndex = (catchUp.page.startIndex - 40).coerceAtLeast(0),
                            limit = 40,
                            sourceEpoch = catchUp.page.sourceEpoch
                        )
                        // Checks for cancellation after the suspending call, so a cancelled load
                        // never prepends a page.
                        currentCoroutineContext().ensureActive()
                        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) ||
                            !isCurrentObservation(account, generation, sessionId)
                        ) {
                            throw CancellationException("History scope changed")
                        }
                        catchUp.prepend(earlier)
                    }
                    catchUp.page
                }
            } catch (e: Exception) {
                // Scope-change aborts and coroutine cancellation pass through unrecorded and never
                // count as a history failure.
                if (e is CancellationException) throw e
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                    isCurrentObservation(account, generation, sessionId)
                ) {
                    noteRpc(e)
                    val failure = GrokHistoryRecoveryPolicy.failureFromThrowable(e)
                    if (e.message == "source_changed" || failure.code == "source_changed") {
                        // A changed source invalidates the staged batch and the held events.
                        stagedCatchUp = null
                        heldCatchUpEvents.clear()
                        if (_blocks.value.isNotEmpty()) heldCatchUpEvents.begin(scope)
                    }
                    return applyHistoryFailure(failure, reason)
                }
                // A stale request's failure is dropped without touching the state that a newer
                // request owns.
                return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                    authoritativelyEmpty = false,
                    committed = false
                )
            }
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                isCurrentObservation(account, generation, sessionId)
            ) {
                keyReady.await()
            } else {
                return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                    authoritativelyEmpty = false,
                    committed = false
                )
            }
            // Encrypted turns need the session key before they can be decrypted.
            if (page.turns.any { GrokHistoryRecoveryPolicy.isCiphertext(it.text) }) {
                e2eKeys.ensureSessionKey(api, "grok", sessionId)
            }
            // Read before stagedCatchUp is cleared below.
            val replaceCachedSpan = stagedCatchUp?.takeIf { it.first == scope }
                ?.second?.replacesCachedSpan == true
            val committed = applyHistoryPage(page, reason, sessionId, replaceCachedSpan)
            if (committed && page.isAuthoritativeEmpty()) {
                stagedCatchUp = null
                heldCatchUpEvents.acceptVerifiedEmpty(scope)
            }
            if (committed && page.bodyComplete && page.turns.isNotEmpty()) {
                stagedCatchUp = null
                // Replay the held live events that the decrypted canonical page does not cover.
                val live = heldCatchUpEvents.release(
                    scope,
                    page.turns.map {
                        it.copy(text = e2eCodec.decryptEntryText(sessionId, it.text))
                    }
                )
                live.forEach { ingestLive(it.event, it.text) }
                persistCache(sessionId)
                // The gate may still need a canonical read after the release. If so, the finally
                // block schedules a watch refresh.
                deliverHeldLive = heldCatchUpEvents.needsCanonicalRead
            }
            // Read evidence is recorded only for a committed, complete, nonempty page that reaches
            // the tail.
            if (committed && page.atTail && page.bodyComplete && page.turns.isNotEmpty()) {
                PushReadEvidence.fetched(readEvidence)
            }
            return committed
        } finally {
            // Release the in-flight claim only for the current request and generation.
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) &&
                generation == historyGeneration
            ) {
                historyInFlight = false
                if (deliverHeldLive) scheduleWatchRefresh(true)
                if (liveMediaReadQueued) {
                    liveMediaReadQueued = false
                    // The queued media read starts a fresh catch-up only after this claim is
                    // released, so that load can claim the flag itself.
                    viewModelScope.launch {
                        loadHistory(sessionId, GrokHistoryPinReason.CATCH_UP)
                    }
                }
            }
        }
    }
}
