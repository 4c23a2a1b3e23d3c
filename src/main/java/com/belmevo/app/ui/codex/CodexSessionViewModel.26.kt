package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import java.io.File
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class CodexSessionViewModel(
    internal val api: QuanemexCloudAPI,
    internal val engine: String,
    private val e2ePendingSendStore: E2EPendingSendStore,
) : ViewModel() {
    internal val entries = mutableListOf<CCEntry>()

    internal lateinit var forwardStage: CodexForwardStage<CCEntry>
    internal val _sourceMissing = MutableStateFlow(false)

    /** Revision counter for [entries]. */
    internal var entriesVersion: Int = 0

    internal var committedStartIndex = 0

    private var anchored = false
    private var canonicalCursorConfirmed = false
    private var heldCommittedPaper: List<CodexBlock>? = null
    private var historyHoldLease = 0L
    internal var historyKeyRecoveryPending = false
    private var historyManualRefreshFailed = false
    internal var historyReadFailing = false
    internal var lastKnownEntryCount: Int? = null
    private var lastSeq = 0L
    internal var pendingRealSessionId: String? = null
    internal var reconcileRead: Deferred<Boolean>? = null
    internal var reconcileRetry: Job? = null
    internal var reconcileRetryAttempt = 0
    private var remoteGapHeld = false
    internal var total = 0

    internal lateinit var catchUpWindow: TranscriptCatchUpWindow
    private lateinit var gapReadHold: CodexGapReadHold
    private lateinit var transcriptWatch: CodexTranscriptWatchRecovery
    private lateinit var taggedMessages: CodexTaggedMessages
    private lateinit var transcriptCatchUp: CodexTranscriptCatchUp
    internal lateinit var archiveDirty: CCArchiveDirtyRanges
    private val liveSubagents = LinkedHashMap<String, CodexSubagentActivity>()
    private val pending = mutableListOf<PendingBubble>()
    private val settledCanonicalUserIndexes = mutableSetOf<Int>()
    private val deliveryConfirmStartedAtMs = mutableMapOf<String, Long>()
    private val _hasOlder = MutableStateFlow(false)

    private var isWorkingTurn = false
    private var historyOpen = CodexHistoryOpenState()

    private var watermarkLive = false
    private val _loadingOlder = MutableStateFlow(false)

    private val _olderPageFailed = MutableStateFlow(false)

    private val heldPaperFrames = CodexHistoryFrameBuffer(
        capacity = CHAT_HISTORY_HELD_PAPER_FRAME_LIMIT
    )

    private var latestWindowPrevious: CCTranscriptSlice? = null

    private val _queue = MutableStateFlow<List<CodexQueuedMessage>>(emptyList())

    private val draftProtectedMedia = mutableMapOf<String, DraftProtectedMedia>()
    private val draftProtectedMediaMutex = Mutex()

    /**
     * Removes every protected draft media record for the session, from preferences, disk and
     * memory. Returns true only if an in-memory entry was removed. Throws if the preference commit
     * fails, leaving the in-memory map untouched.
     */
    internal suspend fun clearDraftProtectedMedia(targetSessionId: String): Boolean =
        draftProtectedMediaMutex.withLock {
        val removedStorageIds = withContext(Dispatchers.IO) {
            // The mutex guards this instance's map. The companion lock is shared by every
            // instance, so no two can interleave edits to the same preferences.
            synchronized(atomicCreatePreferencesLock) {
                val editor = getAtomicCreatePrefs().edit()
                val removed = mutableSetOf<String>()
                getAtomicCreatePrefs().all.forEach { (key, value) ->
                    if (!key.startsWith(DRAFT_MEDIA_PREFIX) || value !is String) return@forEach
                    // Values that are not valid JSON are skipped rather than failing the whole
                    // sweep.
                    val draft = runCatching { JSONObject(value) }.getOrNull() ?: return@forEach
                    if (draft.optString("sessionId") != targetSessionId) return@forEach
                    val storageId = key.removePrefix(DRAFT_MEDIA_PREFIX)
                    File(getDraftProtectedMediaDirectory(), storageId).delete()
                    editor.remove(key)
                    removed += storageId
                }
                // Commits only when something was removed. A failed synchronous commit aborts
                // before the in-memory map is pruned.
                if (removed.isNotEmpty() && !editor.commit()) {
                    error("protected draft media cleanup failed")
                }
                removed
            }
        }
        // Matches on either the session id or a storage id just cleared from preferences, so
        // records deleted on disk are dropped from memory too.
        draftProtectedMedia.entries.removeAll { (_, draft) ->
            draft.sessionId == targetSessionId || draft.storageId in removedStorageIds
        }
        }

    /**
     * Reset the conversation for a fresh (new-session) draft: drop the entry log,
     * overlays, and queue, and zero the paging cursors.
     */
    private fun resetForNewSession() {
        latestWindowPrevious = null
        transcriptCatchUp.reset()
        transcriptWatch.reset()
        /* Cancel any in-flight reconcile read and its retry. */
        val pendingReconcile = reconcileRead
        pendingReconcile?.cancel()
        reconcileRead = null
        val pendingRetry = reconcileRetry
        pendingRetry?.cancel()
        reconcileRetry = null
        reconcileRetryAttempt = 0
        historyOpen = CodexHistoryOpenState()
        historyManualRefreshFailed = false
        historyKeyRecoveryPending = false
        cancelMediaRefreshes()
        taggedMessages.clear()
        liveSubagents.clear()
        entries.clear()
        archiveDirty.clear()
        retireWindow()
        settledCanonicalUserIndexes.clear()
        total = 0
        lastKnownEntryCount = null
        watermarkLive = false
        committedStartIndex = 0
        anchored = false
        heldCommittedPaper = null
        remoteGapHeld = false
        historyReadFailing = false
        forwardStage.clear()
        // Incremented, never reset, so it never equals a lease value captured before this reset.
        historyHoldLease += 1L
        gapReadHold.clear()
        _sourceMissing.value = false
        catchUpWindow.reset()
        heldPaperFrames.clear()
        setRestoredCachedPaper(false)
        _hasOlder.value = false
        _loadingOlder.value = false
        _olderPageFailed.value = false
        canonicalCursorConfirmed = false
        clearStreaming()
        lastSeq = 0L
        _queue.value = emptyList()
        // Bumped last so observers see the fully cleared state as one revision.
        entriesVersion++
    }

    private fun adoptAfterFailedNewSend(deliverySessionId: String?) {
        // Only a send aimed at the "new" placeholder session can leave a created session to adopt.
        if (deliverySessionId != "new") return
        pendingRealSessionId?.let { adoptCreatedSessionInPlace(it) }
    }

    private fun setDeliveryStatus(
        bubbleId: String,
        status: CodexDeliveryStatus,
        persist: Boolean = true,
    ): Boolean {
        // Returns false when the bubble is gone or the transition is not allowed. Otherwise it
        // returns whether persisting succeeded, which is always true when persist is false.
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return false
        if (!bubble.deliveryStatus.canTransitionTo(status)) return false
        // Re-applying the same settled status skips the rebuild but still persists it.
        if (bubble.deliveryStatus == status && !bubble.deliveryCheckInProgress) {
            return !persist || persistDeliveryStatus(bubbleId, status)
        }
        bubble.deliveryStatus = status
        bubble.deliveryCheckInProgress = false
        when (status.state) {
            CodexDeliveryState.Delivered -> isWorkingTurn = true
            else -> if (!status.showsSpinner) isWorkingTurn = false
        }
        val written = !persist || persistDeliveryStatus(bubbleId, status)
        rebuild()
        return written
    }

    /**
     * Resolution order: in-memory cache, persisted dispatch time, encrypted pending-send record,
     * atomic-create snapshot for this bubble, then now. Timestamps of zero or less from the last
     * two are ignored. The result is cached so the confirm window keeps a fixed start.
     */
    private fun confirmStartedAtMs(bubbleId: String): Long {
        deliveryConfirmStartedAtMs[bubbleId]?.let { return it }
        val userId = api.currentUserIdForStorage()
        val persisted = userId?.let { getDeliveryMeta().get(it, bubbleId).dispatchedAtMs }
        if (persisted != null) {
            deliveryConfirmStartedAtMs[bubbleId] = persisted
            return persisted
        }
        val userIdForE2EEncAt =
            api.currentUserIdForStorage()
        val encAt =
            userIdForE2EEncAt?.let {
                e2ePendingSendStore.records(it, engine).firstOrNull { it.blockId == bubbleId }
                    ?.createdAt
                    ?.takeIf { it > 0 }
            }
        val snapshotAt =
            atomicCreateSnapshot()?.takeIf { it.bubbleId == bubbleId }?.createdAt?.takeIf { it > 0 }
        // The encrypted pending-send record wins over the atomic-create snapshot.
        val fallbackAt = encAt
            ?: snapshotAt
            ?: now()
        deliveryConfirmStartedAtMs[bubbleId] = fallbackAt
        return fallbackAt
    }

    private fun clearConfirmStartedAt(bubbleId: String) {
        deliveryConfirmStartedAtMs.remove(bubbleId)
    }

    /**
     * Returns true when the confirm window has run out and the retry card is shown. Otherwise the
     * bubble stays confirming.
     */
    private fun settleUncertainDelivery(bubbleId: String, checkAgainAvailable: Boolean = true): Boolean {
        if (CodexDeliveryConfirmPolicy.shouldPaintRetryCard(confirmStartedAtMs(bubbleId), userRequestedCheck = false)) {
            markUnconfirmedBubble(bubbleId, checkAgainAvailable)
            return true
        }
        // Unbounded, so this path cannot call back into settleUncertainDelivery.
        markConfirmingFromReconciliation(bubbleId, bounded = false)
        return false
    }

    private fun markConfirmingFromReconciliation(bubbleId: String, bounded: Boolean) {
        val bubble = pending.firstOrNull { it.id == bubbleId } ?: return
        if (!CodexUnsentNewSessionPolicy.reconciliationMayShowConfirming(bubble.deliveryStatus.state)) {
            // Only a stale check-in-progress flag is cleared, with a rebuild just when it actually
            // changed.
            if (bubble.deliveryCheckInProgress) {
                bubble.deliveryCheckInProgress = false
                rebuild()
            }
            return
        }
        if (bounded) settleUncertainDelivery(bubbleId)
        else markConfirmingBubble(bubbleId)
    }

    private companion object {
        private const val DRAFT_MEDIA_PREFIX = "media."
        val atomicCreatePreferencesLock = Any()
    }
}
