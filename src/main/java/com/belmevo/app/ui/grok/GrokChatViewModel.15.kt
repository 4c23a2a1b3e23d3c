package com.belmevo.app.ui.grok

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.GrokTranscriptCache
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlin.random.Random

class GrokChatViewModel : ViewModel() {

    private val _open = MutableStateFlow<QuanemexCloudAPI.GrokSession?>(null)
    private val _blocks = MutableStateFlow<List<GrokBlock>>(emptyList())
    private val _historyFailed = MutableStateFlow(false)
    private val _catchUpFailed = MutableStateFlow(false)
    private val _firstScreenExplain = MutableStateFlow(false)
    private val _lastHistoryFailureCode = MutableStateFlow<String?>(null)
    private val _transcriptPhase = MutableStateFlow(GrokTranscriptPhase.LOADING)
    private var historyState: GrokHistorySyncState = GrokHistorySyncState.Loading
    private lateinit var requestScope: GrokHistoryRequestScope
    private var paperAccountId: String = ""
    private var archiveStart: Int? = null
    private var committedStart = 0
    private var hasLoadedOlderPage = false

    // Source identity of the accepted history and the capabilities of the last page.
    private var sourceEpoch: String? = null
    private var sourceRevision: Int? = null
    private var historyMediaCapable = false
    private var sourceCursorCapable = false

    private var lastPaperSave: GrokPaperSaveKey? = null
    // Turns of the last accepted history page.
    private var lastMacTail: List<GrokCachedTurn>? = null
    private var lastFailureRetryable = true
    private var lastFailureCorrupt = false
    private var recoveryFingerprint: String? = null
    private var recoveryAttempts = 0
    private var recoveryStartedAtMs: Long? = null
    private var recoveryPaused = false
    private var recoveryJob: Job? = null
    private var firstScreenJob: Job? = null

    internal fun persistCache(sessionId: String) {
        // Only the owner of the cached paper for this session and account may write it.
        if (!GrokCachePolicy.ownsPaper(sessionId, _open.value?.key, paperAccountId, accountId())) return
        // Finalized before reading the blocks, so the saved snapshot holds the finalized outbox
        // state.
        finalizeDeliveredOutboxes()
        val blocks = _blocks.value
        val saveKey = GrokPaperSaveKey(
            blocks = blocks,
            committedStart = committedStart,
            paperAccountId = paperAccountId,
            sessionId = sessionId,
            deviceId = requestScope.sourceDeviceId,
            cacheGeneration = GrokTranscriptCache.outsideWrites,
        )
        // The key includes the outside-write generation, so a write from elsewhere forces a full
        // save even when the blocks are unchanged.
        if (saveKey.sameAs(lastPaperSave)) {
            GrokTranscriptCache.touch(paperAccountId, sessionId, requestScope.sourceDeviceId)
            return
        }
        GrokTranscriptCache.save(paperAccountId, sessionId, GrokWindowSnapshot(
            committedStart, blocks.map { it.toCached() }
        ), requestScope.sourceDeviceId)
        // archiveStart only moves down to the earliest committed start.
        val existingArchive = archiveStart ?: committedStart
        archiveStart = minOf(existingArchive, committedStart)
        lastPaperSave = saveKey
        trimDetachedTail()
    }

    private fun finalizeDeliveredOutboxes() {
        // Finalize delivered outbox blocks and keep the attachments they sent.
        val current = _blocks.value
        // Nothing to finalize means _blocks is left untouched.
        if (current.none { it.outbox != null && it.delivery == "delivered" }) return
        // Captured once, so every block in the sweep resolves sent paths under the same account.
        val accountId = paperAccountId
        val sweep = mutableListOf<String>()
        _blocks.value = current.map { block ->
            val (finalized, kept) = GrokOutboxPolicy.finalizeDelivered(block) { id ->
                GrokTranscriptCache.sentPath(accountId, id)
            }
            sweep.addAll(kept)
            finalized
        }
        if (sweep.isNotEmpty()) {
            GrokTranscriptCache.keepSentAttachments(accountId, sweep)
        }
    }

    private fun applyHistoryPage(
        page: GrokHistoryDecodedPage,
        reason: GrokHistoryPinReason,
        sessionId: String,
        replaceCachedSpan: Boolean = false,
    ): Boolean {
        // Read before the capabilities are overwritten, so drainVisiblePendingIfNeeded can compare
        // the old media capability with the new one.
        val wasMediaCapable = historyMediaCapable
        historyMediaCapable = page.capabilities.historyMedia
        sourceCursorCapable = page.capabilities.sourceCursor
        // Snapshot of the window before the page is applied; the merge and repaint decisions
        // compare against it.
        val current = GrokWindowSnapshot(committedStart, _blocks.value.map { it.toCached() })
        if (!GrokHistoryRecoveryPolicy.shouldAcceptSource(
            sourceEpoch = sourceEpoch,
            sourceRevision = sourceRevision,
            pageSourceEpoch = page.sourceEpoch,
            pageRevision = page.sourceRevision,
            allowRevisionRegressionReset = reason == GrokHistoryPinReason.HEADER_REFRESH ||
                (reason == GrokHistoryPinReason.OPEN && current.turns.isEmpty()),
            sourceCursorSent = GrokHistoryRecoveryPolicy.shouldSendSourceCursor(
                sourceCursorCapable,
                sourceEpoch
            ),
        )) return false

        val pinToLatest = GrokHistoryRecoveryPolicy.shouldPinToLatest(
            reason,
            current.turns.isNotEmpty()
        ) && (reason == GrokHistoryPinReason.HEADER_REFRESH || !hasLoadedOlderPage)
        val acceptance = GrokHistoryRecoveryPolicy.decidePage(
            page = page,
            localRowsExist = current.turns.isNotEmpty(),
        )
        var decoded = mapped(page.turns)
        if (acceptance.settlePending) {
            // Settle the media state of every turn on the page.
            decoded = decoded.map { turn ->
                turn.copy(media = turn.media?.map { media ->
                    val settled = GrokHistoryRecoveryPolicy.settledMedia(media.toDecodedMedia(), true)
                    media.copy(
                        state = settled.state,
                        reason = settled.reason,
                        retryable = settled.retryable,
                    )
                })
            }
        }
        var accepted = GrokWindowSnapshot(page.startIndex, decoded.map { it.toCached() })
        // An authoritative empty page keeps the local rows and counts as a successful load.
        if (page.isAuthoritativeEmpty && current.turns.isNotEmpty()) {
            historyState = acceptance.history
            _catchUpFailed.value = false
            _lastHistoryFailureCode.value = null
            lastFailureRetryable = true
            lastFailureCorrupt = false
            _historyFailed.value = false
            publishCanvas()
            ingestInsertedMedia(page, GrokHistoryRecoveryPolicy.reasksFailedMedia(reason))
            drainVisiblePendingIfNeeded(wasMediaCapable, page)
            // This early return leaves sourceEpoch, sourceRevision and lastMacTail unchanged, and
            // nothing is persisted.
            return GrokHistoryRecoveryPolicy.loadHistoryReturn(
                mediaAccepted = true,
                bodyVerified = acceptance.bodyVerified,
            )
        }
        if (page.turns.isNotEmpty() || page.isAuthoritativeEmpty) {
            lastMacTail = accepted.turns
            accepted = if (replaceCachedSpan) {
                // Replacing the cached span keeps only the unsettled local groups.
                val settledLocal = GrokWindowSnapshot(
                    startIndex = accepted.startIndex,
                    turns = GrokCachePolicy.unsettledLocalGroups(current.turns),
                )
                // The archive is dropped before the catch-up merge, so the replaced span has no
                // older archived rows behind it.
                dropArchive(sessionId)
                GrokCachePolicy.catchUpFromMac(settledLocal, accepted)
            } else {
                GrokCachePolicy.acceptAfterMac(current, accepted, pinToLatest)
            }
            // Local media is carried over after the merge, so it applies to whichever snapshot the
            // merge produced.
            accepted = GrokCachePolicy.carryLocalMedia(current.turns, accepted)
            if (GrokCachePolicy.shouldRepaint(current, accepted)) {
                apply(accepted)
                val repaintReason = GrokHistoryPinReason.HEADER_REFRESH
            }
            // Runs only when the page carried turns or was authoritative empty; a plain empty page
            // does not touch the cache.
            persistCache(sessionId)
        }
        historyState = acceptance.history
        // Without a source on the page, a verified history supplies epoch and revision.
        if (acceptance.history is GrokHistorySyncState.Verified) {
            // Source values on the page win over the epoch and revision of the verified history.
            sourceEpoch = page.sourceEpoch ?: (acceptance.history as GrokHistorySyncState.Verified).epoch
            sourceRevision = page.sourceRevision ?: (acceptance.history as GrokHistorySyncState.Verified).revision
        } else {
            // A page without source values keeps the previous epoch and revision.
            sourceEpoch = page.sourceEpoch ?: sourceEpoch
            sourceRevision = page.sourceRevision ?: sourceRevision
        }
        _catchUpFailed.value = false
        _lastHistoryFailureCode.value = null
        lastFailureRetryable = true
        lastFailureCorrupt = false
        _historyFailed.value = false
        refreshOlderSlot()
        publishCanvas()
        ingestInsertedMedia(page, GrokHistoryRecoveryPolicy.reasksFailedMedia(reason))
        drainVisiblePendingIfNeeded(wasMediaCapable, page)
        return GrokHistoryRecoveryPolicy.loadHistoryReturn(
            mediaAccepted = true,
            bodyVerified = acceptance.bodyVerified,
        )
    }

    private fun applyHistoryFailure(
        failure: GrokHistoryRequestFailure,
        reason: GrokHistoryPinReason,
    ): Boolean {
        _lastHistoryFailureCode.value = failure.code
        lastFailureRetryable = failure.retryable
        lastFailureCorrupt = GrokHistoryRecoveryPolicy.isDeterminedCorrupt(
            failure.code,
            failure.retryable,
        )
        // With no rows, any failure marks the history Failed whatever the reason.
        if (_blocks.value.isEmpty()) {
            historyState = GrokHistorySyncState.Failed
        } else if (reason == GrokHistoryPinReason.CATCH_UP || reason == GrokHistoryPinReason.BACKGROUND_RECONCILE) {
            _catchUpFailed.value = true
            // Catch-up and background failures downgrade only an unverified history.
            if (!historyVerified) historyState = GrokHistorySyncState.Failed
        } else if (historyVerified) {
            // A verified history stays verified after a failed refresh.
            _catchUpFailed.value = true
        } else {
            _catchUpFailed.value = true
            historyState = GrokHistorySyncState.Failed
        }
        // With rows on screen a failure shows only through _catchUpFailed; the full failure flag
        // needs an empty transcript.
        _historyFailed.value = historyState == GrokHistorySyncState.Failed &&
            _blocks.value.isEmpty()
        refreshOlderSlot()
        publishCanvas()
        // A changed source forgets the old epoch and revision and restarts the budget before
        // scheduling, so the new chain starts at zero attempts.
        if (failure.code == "source_changed") {
            sourceEpoch = null
            sourceRevision = null
            resetRecoveryBudget()
        }
        scheduleRecovery(failure.code, failure.retryable)
        return false
    }

    private fun publishCanvas() {
        _transcriptPhase.value = when (GrokHistoryRecoveryPolicy.canvas(
            hasRows = _blocks.value.isNotEmpty(),
            loading = historyState == GrokHistorySyncState.Loading,
            authoritativeEmpty = historyVerified && _blocks.value.isEmpty(),
        )) {
            GrokHistoryCanvas.LOADING -> GrokTranscriptPhase.LOADING
            GrokHistoryCanvas.CONTENT -> GrokTranscriptPhase.READY
            GrokHistoryCanvas.EMPTY -> GrokTranscriptPhase.EMPTY
            GrokHistoryCanvas.UNAVAILABLE -> GrokTranscriptPhase.FAILED
        }
        // Any visible row withdraws the first-screen explanation.
        if (_blocks.value.isNotEmpty()) _firstScreenExplain.value = false
    }

    private fun resetRecoveryBudget() {
        recoveryAttempts = 0
        recoveryStartedAtMs = System.currentTimeMillis()
        recoveryFingerprint = null
        // Drop retryability / corruption from any prior chain. The next
        // failure sets both again before scheduleRecovery runs.
        lastFailureRetryable = true
        lastFailureCorrupt = false
    }

    private fun startFirstScreenTimer() {
        firstScreenJob?.cancel()
        // Pin the timer to the request scope current at launch.
        val scope = requestScope
        firstScreenJob = viewModelScope.launch {
            delay(8_000)
            // A result is dropped if the request scope was replaced during the 8-second wait.
            if (!GrokHistoryRecoveryPolicy.acceptsResponse(this@GrokChatViewModel.requestScope, scope)) return@launch
            if (_blocks.value.isEmpty()) _firstScreenExplain.value = true
        }
    }

    private fun scheduleRecovery(code: String, retryable: Boolean) {
        // Null parts become "" and -1, e.g. epoch "e1", revision 3, code "timeout" gives
        // "e1|3|timeout", and no source gives "|-1|timeout".
        val sourceIdentity = listOf(sourceEpoch.orEmpty(), sourceRevision ?: -1, code).joinToString("|")
        if (sourceIdentity != recoveryFingerprint) {
            recoveryFingerprint = sourceIdentity
        }
        val unsupported = code == "unsupported_history"
        if (recoveryPaused) return
        // Milliseconds are turned into seconds, e.g. 4500 ms gives 4.5; with no start time the
        // elapsed time counts as 0.0.
        val elapsed = recoveryStartedAtMs?.let { (System.currentTimeMillis() - it) / 1_000.0 } ?: 0.0
        if (!GrokHistoryRecoveryPolicy.shouldContinueAutoRecovery(
            recoveryAttempts,
            elapsed,
            retryable,
            unsupported,
        )) return
        recoveryAttempts += 1
        val delaySeconds = GrokHistoryRecoveryPolicy.retryDelay(
            recoveryAttempts,
            Random.nextDouble(0.0, 0.3),
        ) ?: 1.0
        // Capture the request scope the retry was scheduled under.
        val scope = requestScope
        // Only one recovery stays pending: scheduling a new one cancels the previous job.
        recoveryJob?.cancel()
        recoveryJob = viewModelScope.launch { recoverAfter(delaySeconds, scope) }
    }

    private fun drainVisiblePendingIfNeeded(
        wasMediaCapable: Boolean,
        page: GrokHistoryDecodedPage,
    ) {
        // The policy decides from the media capability before and after this page.
        if (!GrokHistoryRecoveryPolicy.shouldDrainVisiblePending(wasMediaCapable, historyMediaCapable)) return
        val refs = GrokHistoryRecoveryPolicy.pendingMediaRefs(
            _blocks.value.map { turn ->
                GrokHistoryDecodedTurn(
                    id = turn.id,
                    kind = turn.kind,
                    text = turn.text,
                    media = (turn.media ?: emptyList()).map { it.toDecodedMedia() },
                )
            }
        )
        // The page's epoch is preferred; without any epoch no media request is made.
        val captured = page.sourceEpoch ?: sourceEpoch
        if (refs.isNotEmpty() && captured != null) {
            requestHistoryMedia(refs, captured)
        }
    }

}
