package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.model.CodexQuestionReplyPatch
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentTranscriptAppendPolicy
import kotlin.math.max
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
) : ViewModel() {
    /**
     * Absolute index of entries[0]; an entry's absolute index is this plus its offset.
     */
    private var committedStartIndex = 0
    private var entriesVersion = 0
    private var historyReadFailing = false
    private var total = 0
    private var sessionId: String = ""
    private var isPinnedToBottom = false
    private var observationAttached = false
    private var mediaRefreshGeneration = 0L
    private var reconcileRetry: Job? = null
    private val entries = mutableListOf<CCEntry>()
    private val _hasOlder = MutableStateFlow(false)
    private val blocks: StateFlow<List<CodexBlock>> = MutableStateFlow(emptyList())
    private val mediaRefreshJobs = mutableMapOf<Int, Job>()
    private val pendingMediaRefreshes = mutableSetOf<Int>()
    /**
     * Captured at construction; media work stops once the store generation moves on.
     */
    private val interruptStoreGeneration = CodexInterruptStore.generation

    private var lastKnownEntryCount: Int? = null
    private var watermarkLive = false

    // Single flight for reconcile reads: overlapping callers join the read
    // already in flight, and a forceFull request is flagged for that read.
    private var reconcileRead: Deferred<Boolean>? = null
    private var reconcileFullRequested = false
    private var reconcileFollowsLatest = false

    // True once an append has brought the committed end exactly to the
    // server's total.
    private var canonicalCursorConfirmed = false

    // Images in the loaded window whose media still needs recovery are
    // refreshed entry by entry while the session is observed; attempts are
    // tracked per absolute index as (count, last attempt time).
    private var mediaRecoveryJob: Job? = null
    private val mediaRecoveryAttempts = mutableMapOf<Int, Pair<Int, Long>>()

    private companion object {
        val atomicCreatePreferencesLock = Any()
    }

    private suspend fun refreshMediaEntryJob(
        generation: Long,
        model: CodexSessionViewModel,
        absoluteIndex: Int,
        sessionId: String,
        uid: String?,
    ) {
        try {
            val slice = runCatching {
                model.api.readHistory(sessionId, absoluteIndex, 1, model.engine)
            }.getOrNull()
            val sliceStart = slice?.startIndex
            val patch = sliceStart
                ?.takeIf {
                    refreshMediaEntryIsCurrent(model, generation, sessionId, uid)
                }
                ?.let { current ->
                    val i = absoluteIndex - current
                    // The slice may start before the requested index, so the entry is found by
                    // offset: asked for 40, slice starts at 38, entry at position 2.
                    slice?.entries?.getOrNull(i)?.let { (CodexMediaRecoveryPolicy.patchKind(it) to model.decryptEntry(it)) }
                }
            if (patch != null) {
                val (kind, decryptedEntry) = patch
                val refreshed = decryptedEntry
                    .takeIf { kind == CodexMediaRecoveryPatchKind.REPLACE && it.kind == "image" }
                    ?.let {
                        val media = it.media
                        // Fresh data without media yields no patch.
                        if (media == null) null else CodexMediaRecoveryPolicy.merge(
                            current = model.entries.getOrNull(absoluteIndex - model.committedStartIndex)?.media ?: return,
                            fresh = media,
                            mayShowDownloadFailure = model.mediaRecoveryExhausted(absoluteIndex),
                            nowMs = System.currentTimeMillis(),
                        )?.let { refreshed -> it.copy(media = refreshed) }
                    }
                ?: return
                // The user is checked again after the read, ignoring case; a signed-out or
                // different user drops the result.
                if (model.api.currentUserIdForStorage()?.equals(uid, true) != true) {
                    return
                }
                // A change of the interrupt store generation since this model was built abandons
                // the patch.
                if (model.interruptStoreGeneration != CodexInterruptStore.generation) return
                val changed = model.entries.getOrNull(absoluteIndex - model.committedStartIndex)?.let { existing ->
                    val replacement = if (
                        kind == CodexMediaRecoveryPatchKind.REPLACE &&
                        CodexMediaRecoveryPolicy.canReplace(existing, refreshed)
                    ) {
                        refreshed
                    } else if (kind == CodexMediaRecoveryPatchKind.MARK_FAILED &&
                        CodexMediaRecoveryPolicy.needsRecovery(existing.media, System.currentTimeMillis())
                    ) {
                        existing.copy(uploadFailed = true)
                    } else {
                        null
                    }
                    replacement?.let {
                        replaceCommitted(absoluteIndex, it)
                        true
                    }
                } ?: false
                if (changed) {
                    model.entriesVersion++
                    model.persistCache()
                    model.rebuild()
                    model.recoverLoadedMedia()
                }
            }
        } finally {
            // Cleanup runs only while the generation is unchanged, so a job from an older
            // generation never removes or replays a slot.
            if (model.mediaRefreshGeneration == generation) {
                model.mediaRefreshJobs.remove(absoluteIndex)
                if (absoluteIndex in model.pendingMediaRefreshes) {
                    model.pendingMediaRefreshes.remove(absoluteIndex)
                    // A retry arrived while this refresh was in flight:
                    // replay that slot once.
                    model.refreshMediaEntry(absoluteIndex)
                    model.recoverLoadedMedia()
                }
            }
        }
    }

    private fun refreshMediaEntry(absoluteIndex: Int, replayIfInFlight: Boolean = false) {
        // Negative indexes and an unobserved session never refresh.
        if (absoluteIndex < 0 || !observationAttached) return
        if (mediaRefreshJobs.containsKey(absoluteIndex)) {
            if (replayIfInFlight) pendingMediaRefreshes.add(absoluteIndex)
            return
        }
        // At 64 running refreshes, new requests are dropped, not queued.
        if (mediaRefreshJobs.size >= 64) return
        val model = this
        val sessionId = this.sessionId
        // Without a signed-in user no refresh starts.
        val uid = api.currentUserIdForStorage() ?: return
        val generation = mediaRefreshGeneration
        val job = viewModelScope.launch(start = CoroutineStart.LAZY) {
            refreshMediaEntryJob(generation, model, absoluteIndex, sessionId, uid)
        }
        // Register the job before starting it so its cleanup always finds it.
        mediaRefreshJobs[absoluteIndex] = job
        job.start()
    }

    private fun recoverLoadedMedia() {
        if (
            !observationAttached ||
            api.currentUserIdForStorage() == null ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) {
            return
        }
        val windowStart = committedStartIndex
        val windowEnd = windowStart + entries.size
        // Keep recovery bookkeeping to the loaded window plus a band of 240
        // entries below it.
        val retainedStart = windowStart - 240
        mediaRecoveryAttempts.keys.retainAll { it in retainedStart until windowEnd }
        val now = System.currentTimeMillis()
        // Scan newest-first until the four refresh slots are taken.
        var offset = entries.size - 1
        // Automatic recovery uses at most 4 slots; retries and replays may fill up to the cap of
        // 64.
        while (offset >= 0 && mediaRefreshJobs.size < 4) {
            val entry = entries[offset]
            if (entry.kind == "image") {
                val index = committedStartIndex + offset
                if (CodexMediaRecoveryPolicy.needsRecovery(entry.media, now)) {
                    val previous = mediaRecoveryAttempts[index]
                    if (
                        CodexMediaRecoveryPolicy.mayRetry(
                            attempts = previous?.first ?: 0,
                            lastAttemptMs = previous?.second,
                            nowMs = now,
                            inFlight = mediaRefreshJobs.containsKey(index),
                        )
                    ) {
                        // The attempt is counted before launch, even if refreshMediaEntry then
                        // returns early at the job cap or with no user.
                        mediaRecoveryAttempts[index] = ((previous?.first ?: 0) + 1) to now
                        refreshMediaEntry(index)
                    }
                } else {
                    mediaRecoveryAttempts.remove(index)
                }
            }
            offset--
        }
        // Only one delayed rescan is pending at a time, and only while some image still needs
        // recovery with fewer than 3 attempts.
        if (mediaRecoveryJob == null) {
         for (offset in entries.indices) {
            val entry = entries[offset]
            if (entry.kind != "image" || !CodexMediaRecoveryPolicy.needsRecovery(entry.media, now)) {
                continue
            }
            val index = committedStartIndex + offset
            val previous = mediaRecoveryAttempts[index]
            if ((previous?.first ?: 0) >= 3) continue
            val generation = mediaRefreshGeneration
            mediaRecoveryJob = viewModelScope.launch {
                delay(5_000)
                // A rescan scheduled under an older generation does nothing.
                if (mediaRefreshGeneration != generation) return@launch
                mediaRecoveryJob = null
                recoverLoadedMedia()
            }
            return
         }
        }
    }

    fun retryImage(blockId: String) {
        // Block ids have the form "e<absolute index>", so "e42" gives 42; any other form is
        // ignored.
        val absoluteIndex = blockId.takeIf { it.startsWith("e") }
            ?.drop(1)
            ?.toIntOrNull() ?: return
        // Read before the attempts are reset, since the reset clears the exhausted state.
        val wasExhausted = mediaRecoveryExhausted(absoluteIndex)
        mediaRecoveryAttempts.remove(absoluteIndex)
        refreshMediaEntry(absoluteIndex, replayIfInFlight = true)
        recoverLoadedMedia()
        if (wasExhausted) {
            // The block was marked exhausted; rebuild so it reflects the
            // reset attempts.
            rebuild()
        }
    }

    private fun mediaRecoveryExhausted(absoluteIndex: Int): Boolean {
        val entry = entries.getOrNull(absoluteIndex - committedStartIndex)
        if (entry?.kind != "image") return false
        val attempts = mediaRecoveryAttempts[absoluteIndex]?.first ?: 0
        return CodexMediaRecoveryPolicy.exhausted(
            attempts = attempts,
            inFlight = mediaRefreshJobs.containsKey(absoluteIndex),
            needsRecovery = CodexMediaRecoveryPolicy.needsRecovery(
                entry.media,
                System.currentTimeMillis(),
            ),
        )
    }

    private fun markExhaustedMedia(blocks: List<CodexBlock>): List<CodexBlock> =
        markCodexExhaustedMedia(blocks, ::mediaRecoveryExhausted)

    private suspend fun readReconcile(
        forceFull: Boolean,
        model: CodexSessionViewModel,
        sessionId: String,
        uid: String?,
    ): Boolean {
        // Only the first pass is size-limited; after Next the limit becomes null.
        var readLimit: Int? = initialHistoryReadLimitOrNull(model.loadedEntryCount())
        while (true) {
            // The full flag is consumed each pass, so a forceFull set by a joining caller applies
            // to the next pass.
            val full = forceFull || reconcileFullRequested
            reconcileFullRequested = false
            val followLatest = reconcileFollowsLatest
            try {
                when (reconcileJob(sessionId, full, followLatest, model, uid, readLimit)) {
                    ReconcileReadFlow.Continue -> Unit
                    ReconcileReadFlow.Finish -> return true
                    ReconcileReadFlow.Next -> readLimit = null
                    ReconcileReadFlow.Retry -> Unit
                }
            } finally {
                // The Deferred returned by async is also its Job, so this clears the slot only
                // while it still holds this read and never clears a newer one.
                if (model.reconcileRead === currentCoroutineContext()[Job]) {
                    model.reconcileRead = null
                }
            }
        }
    }

    private fun applyQuestionReplies(replies: CCFrame.QuestionReplies) {
        var changed = false
        replies.items.forEach { patch: CodexQuestionReplyPatch ->
            val entry = committedEntry(patch.index) ?: return@forEach
            // Only patch a user message whose visible text is exactly the
            // joined answers, so a shifted index cannot attach the replies to
            // an unrelated message.
            if (entry.kind != "user_text" ||
                entry.questionReplies == patch.questionReplies ||
                entry.text != patch.questionReplies.joinToString("\n\n") { it.answer }
            ) {
                return@forEach
            }
            replaceCommitted(patch.index, entry.copy(questionReplies = patch.questionReplies))
            changed = true
        }
        if (!changed) return
        entriesVersion++
        persistCache()
        rebuild()
    }

    private fun applyAppend(append: CCFrame.TranscriptAppend) {
        // The watermark only grows: known 120 and frame total 110 keeps 120. Before the first
        // append it is null.
        lastKnownEntryCount = max(lastKnownEntryCount ?: append.total, append.total)
        watermarkLive = true
        when (
            AgentTranscriptAppendPolicy.action(
                entries.isEmpty(),
                committedEnd,
                append.startIndex,
                append.entries.size,
            )
        ) {
            AgentTranscriptAppendPolicy.Action.ACCEPT_OPEN_WINDOW -> {
                // An empty view opens the frame's window directly; older
                // history is paged in separately.
                val offset = append.startIndex.coerceAtLeast(0)
                committedStartIndex = offset
                entries.clear()
                entries += append.entries.map(::decryptEntry)
                // Save the opened window as the cached page.
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = sessionId,
                    slice = CCTranscriptSlice(
                        entries = entries.toList(),
                        startIndex = append.startIndex,
                        total = append.total,
                    ),
                )
                entriesVersion++
                total = maxOf(total, append.total)
                _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
                persistCache()
                rebuild()
                return
            }
            AgentTranscriptAppendPolicy.Action.DROP_GAP -> {
                // Never drop the gap silently: catch up with a read.
                canonicalCursorConfirmed = false
                launchGapCatchUp()
                return
            }
            AgentTranscriptAppendPolicy.Action.APPEND -> Unit
        }

        // The frame may overlap entries already committed; only the suffix
        // past the committed end is appended.
        if (append.startIndex > committedEnd) {
            // A gap between the committed end and this frame: read it instead.
            canonicalCursorConfirmed = false
            launchGapCatchUp()
            return
        }
        val decoded = append.entries.map(::decryptEntry)
        // Example: committed end 50, frame starts at 47 with 5 entries gives overlap 3, so only
        // the last 2 are appended. An overlap at or past the frame size appends nothing.
        val overlap = committedEnd - append.startIndex
        val fresh = if (overlap >= decoded.size) emptyList() else decoded.drop(overlap)
        if (fresh.isNotEmpty()) {
            // A committed assistant message replaces any streaming preview.
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
            clearMatchedPending()
            persistCache()
        }
        total = maxOf(total, append.total)
        adoptRecoveredWindow()
        // Confirmed only on an exact match; a shorter or longer committed end clears it.
        canonicalCursorConfirmed = committedEnd == append.total
        // Still behind the known total: read the rest.
        if (committedEnd < total) launchGapCatchUp()
        rebuild()
    }

    private fun launchGapCatchUp() {
        // No catch-up read starts while history reads are failing or a retry is already pending.
        if (!CodexTranscriptSyncPolicy.gapAppendStartsRead(
                historyReadFailing = historyReadFailing,
                hasRetry = reconcileRetry != null,
            )
        ) {
            return
        }
        viewModelScope.launch {
            // Failures are swallowed; the next gap or total check starts another read.
            runCatching { reconcile() }
        }
    }

    private suspend fun reconcile(
        forceFull: Boolean = false,
    ): Boolean {
        // A blank or "new" session has no history, so it counts as reconciled.
        if (sessionId.isBlank() || sessionId == "new") return true
        // Join the read already in flight; a full request is picked up by it.
        reconcileRead?.let {
            if (forceFull) reconcileFullRequested = true
            return it.await()
        }
        val model = this
        val sessionId = sessionId
        val uid = api.currentUserIdForStorage()
        // Whether to follow the latest entries is fixed when the read starts, not per pass.
        val followLatest = isPinnedToBottom
        reconcileFollowsLatest = followLatest
        // Lazy start lets reconcileRead be set before the read runs, so the identity check in
        // readReconcile can match it.
        return viewModelScope.async(start = CoroutineStart.LAZY) {
            readReconcile(forceFull, model, sessionId, uid)
        }.also { reconcileRead = it }.await()
    }

    private fun refreshMediaEntryIsCurrent(
        model: CodexSessionViewModel,
        generation: Long,
        sessionId: String,
        uid: String?
    ): Boolean = model.observationAttached &&
            model.mediaRefreshGeneration == generation &&
            model.sessionId == sessionId &&
            model.api.currentUserIdForStorage() == uid &&
            model.interruptStoreGeneration == CodexInterruptStore.generation
}
