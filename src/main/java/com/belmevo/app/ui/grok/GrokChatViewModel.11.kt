package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class GrokChatViewModel : ViewModel() {
    internal val api = QuanemexCloudAPI()

    internal val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    internal val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    private val _catchUpFailed = MutableStateFlow(false)
    private val _olderPageFailed = MutableStateFlow(false)
    private val _firstScreenExplain = MutableStateFlow(false)
    private val _hasOlder = MutableStateFlow(false)
    private val _loadingOlder = MutableStateFlow(false)
    private val _detachedWindow = MutableStateFlow<GrokDetachedWindow?>(null)

    // Global turn index of the first committed block.
    internal var committedStart: Int = 0
    private var archiveStart: Int? = null
    private var hasLoadedOlderPage: Boolean = false
    private var sourceCursorCapable: Boolean = false
    private var sourceEpoch: String? = null
    internal lateinit var requestScope: GrokHistoryRequestScope
    private var olderPageState: GrokOlderPageState = GrokOlderPageState.Idle
    private var paperAccountId: String? = null

    /**
     * Loads the page of turns before the current paper window. Either retries the live page
     * through a catch-up history load, or reads an older page from the local cache and falls
     * back to the network when the cache has nothing.
     */
    private suspend fun loadEarlier(sessionId: String) {
        coroutineContext.ensureActive()
        // Skips the call when there is nothing older or a load is already running, so loads never
        // overlap.
        if (!_hasOlder.value || _loadingOlder.value) return
        // Captured so each later check can tell whether a newer request has replaced this one;
        // results from a replaced request are dropped.
        val scope = requestScope

        if (GrokHistoryRecoveryPolicy.shouldRetryLivePage(committedStart, getHistoryVerified())) {
            _loadingOlder.value = true
            _olderPageFailed.value = false
            refreshOlderSlot()
            try {
                val loaded = loadHistory(sessionId, GrokHistoryPinReason.CATCH_UP)
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) && !loaded) {
                    _olderPageFailed.value = true
                }
            } finally {
                // Only the request that still owns the scope clears the loading flag; a replaced
                // request leaves it to the newer one.
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                    _loadingOlder.value = false
                    refreshOlderSlot()
                }
            }
            return
        }

        // A paper start of 0 means there are no earlier turns to load.
        if (paperStart() <= 0) return
        val before = paperStart()
        val cached = localOlderPage(before)
        // A newer request or a moved paper window makes this result stale.
        if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope) || paperStart() != before) return
        if (cached != null) {
            hasLoadedOlderPage = true
            prependPaper(cached)
            ingestCachedOlderMedia(cached)
            return
        }

        _loadingOlder.value = true
        _olderPageFailed.value = false
        olderPageState = GrokOlderPageState.Loading(before)
        try {
            val cursor = if (GrokHistoryRecoveryPolicy.shouldSendSourceCursor(sourceCursorCapable, sourceEpoch)) {
                sourceEpoch
            } else {
                null
            }
            val page = try {
                // Request up to 40 turns ending at the current paper start.
                api.grokHistory(
                    sessionId,
                    before = before,
                    startIndex = (before - 40).coerceAtLeast(0),
                    limit = 40,
                    sourceEpoch = cursor,
                )
            } catch (e: Exception) {
                // Cancellation resets the state to Idle rather than Failed and is rethrown so the
                // coroutine still ends as cancelled.
                if (e is CancellationException) {
                    if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                        olderPageState = GrokOlderPageState.Idle
                    }
                    throw e
                }
                if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                    olderPageState = GrokOlderPageState.Failed(before)
                    _olderPageFailed.value = true
                }
                return
            }

            coroutineContext.ensureActive()
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) return
            if (_open.value?.key != sessionId) return
            if (paperStart() != before) return
            if (!GrokCachePolicy.isContinuousOlderPage(before, page.startIndex, page.turns.size)) {
                olderPageState = GrokOlderPageState.Failed(before)
                _olderPageFailed.value = true
                return
            }

            val older = GrokWindowSnapshot(page.startIndex, mapped(page.turns).map { it.toCached() })
            val merged = GrokCachePolicy.prepend(paperSnapshot(), older)
            // A page that adds no turns or does not move the start below before counts as a
            // failure, so the failed state is shown instead of reporting success with nothing
            // added.
            if (older.turns.isEmpty() || merged.startIndex >= before) {
                olderPageState = GrokOlderPageState.Failed(before)
                _olderPageFailed.value = true
                return
            }

            hasLoadedOlderPage = true
            // Read before prependPaper so the branch below uses the window as it was when the page
            // arrived.
            val detached = _detachedWindow.value
            prependPaper(older)
            ingestInsertedMedia(page)
            if (detached == null) {
                persistCache(sessionId)
            } else if (GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) {
                // A detached window keeps its own archive instead of the live cache.
                GrokTranscriptCache.saveOlder(paperAccountId, sessionId, older, requestScope.sourceDeviceId)
                // Keeps the lowest start index saved to the archive, e.g. archiveStart 80 and a
                // page starting at 40 gives 40.
                archiveStart = minOf(archiveStart ?: older.startIndex, older.startIndex)
            }
            olderPageState = GrokOlderPageState.Idle
            _olderPageFailed.value = false
        } finally {
            if (GrokHistoryRecoveryPolicy.acceptsResponse(requestScope, scope)) {
                // A cancelled load leaves no Loading marker behind.
                if (!coroutineContext.isActive) {
                    olderPageState = GrokOlderPageState.Idle
                }
                _loadingOlder.value = false
                refreshOlderSlot()
            }
        }
    }

    fun retryCurrentSession() {
        resetRecoveryBudget()
        _firstScreenExplain.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch {
            // With no blocks on screen the retry behaves like a first open.
            val reason = if (_blocks.value.isEmpty()) {
                GrokHistoryPinReason.OPEN
            } else {
                GrokHistoryPinReason.HEADER_REFRESH
            }
            loadHistory(key, reason)
        }
    }

    fun retryCatchUp() {
        resetRecoveryBudget()
        _catchUpFailed.value = false
        val key = _open.value?.key ?: return
        viewModelScope.launch {
            loadHistory(key, GrokHistoryPinReason.CATCH_UP)
        }
    }
}
