package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.service.PushReadEvidence
import com.belmevo.app.ui.cc.CCArchiveDirtyRanges
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.math.max

class CodexSessionViewModel : ViewModel() {
    var total = 0
    var committedStartIndex = 0

    var lastKnownEntryCount: Int? = null
    lateinit var forwardStage: CodexForwardStage<CCEntry>
    lateinit var catchUpWindow: TranscriptCatchUpWindow
    private var watermarkLive = false

    lateinit var sessionId: String
    lateinit var engine: String
    lateinit var api: QuanemexCloudAPI

    private lateinit var _contextQuestion: MutableStateFlow<CodexBlock?>

    lateinit var archiveDirty: CCArchiveDirtyRanges
    private var localOlderMissingAt: Int? = null

    private var isPinnedToBottom = true

    private var canonicalCursorConfirmed = false

    private var anchored = false

    lateinit var entries: MutableList<CCEntry>
    private lateinit var _syncState: MutableStateFlow<CodexSyncState>

    private lateinit var settledCanonicalUserIndexes: MutableSet<Int>
    private var latestWindowPrevious: CCTranscriptSlice? = null

    var entriesVersion = 0
        private set

    private var detachedTail: DetachedTail? = null

    // Reads the server transcript (a full window or the forward tail) and merges it into the
    // local entries; restarts with a full read when the held records were rewritten.
    // Returns whether the local copy reached the server total or moved forward.
    suspend fun reconcileLocked(forceFull: Boolean): Boolean {
        holdForGapRead()
        val snapshot = PushReadEvidence.capture("codex", sessionId)
        val startCommittedEnd = getCommittedEnd()
        // Staged entries count toward the forward end only when the stage begins exactly at the
        // committed end. Otherwise the forward end is the committed end itself.
        val startForwardEnd = forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() }
            ?: getCommittedEnd()
        val owner = api.currentUserIdForStorage()
        val id = sessionId
        val context = getQuestionContextRevision()
        val olderScope = historyScope()
        val forwardScope = "$olderScope|forward"
        // A full read is needed when forced, when nothing is held, or before the first full read
        // has anchored the window.
        if (forceFull || entries.isEmpty() || !anchored) {
            latestWindowPrevious = null
            readPage(
                scope = forwardScope,
                contextGeneration = context,
                sessionId = id,
                owner = owner,
                suppressFailure = true
            ) { afterIndex ->
                api.getCCTranscriptSlice(
                    sessId = sessionId,
                    sinceEntries = 0,
                    engine = engine,
                    limit = 240,
                    afterIndex = afterIndex
                )
            }.also { fresh ->
                catchUpWindow.observe(fresh.total)
                // The page is empty although the server reports entries, so the local copy is kept
                // and the call reports no progress.
                if (fresh.entries.isEmpty() && fresh.total != 0 && entries.isNotEmpty()) {
                    canonicalCursorConfirmed = false
                    refreshOlderPageStatus()
                    return false
                }
                // The same empty result with nothing held locally leaves the entries untouched.
                if (fresh.entries.isEmpty() && fresh.total != 0) {
                    canonicalCursorConfirmed = false
                    return false
                }
                val decryptedEntries = fresh.entries.map { decryptEntry(it) }
                val changedHeldRecords = heldRecordsChanged(
                    CCTranscriptSlice(
                        entries = decryptedEntries,
                        startIndex = fresh.startIndex,
                        total = fresh.total
                    )
                )
                if (changedHeldRecords) settledCanonicalUserIndexes.clear()
                // This parses as (anchored && forceFull) || changedHeldRecords. A forced reread of
                // an anchored window, or rewritten records, bumps the context revision and drops
                // dirty ranges and cached older pages.
                if (anchored && forceFull || changedHeldRecords) {
                    setQuestionContextRevision(getQuestionContextRevision() + 1)
                    archiveDirty.clear()
                    AgentTranscriptCache.invalidateOlderPages(engine, sessionId)
                    _contextQuestion.value = null
                }
                if (fresh.total == 0) _contextQuestion.value = null
                entries.clear()
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = sessionId,
                    slice = CCTranscriptSlice(
                        entries = decryptedEntries,
                        startIndex = fresh.startIndex,
                        total = fresh.total
                    )
                )
                entries.addAll(decryptedEntries)
                clearStreaming()
                entriesVersion += 1
                committedStartIndex = fresh.startIndex.coerceAtLeast(0)
                setDetachedTail(null)
                localOlderMissingAt = null
                total = fresh.total
                adoptRecoveredWindow()
                anchored = true
            }
        } else {
            forwardStage.prepare(forwardScope, getCommittedEnd())
            val requestedStart = when {
                forwardStage.target != null -> forwardStage.endIndex
                // With no catch-up target, the read starts one entry before the committed end, so
                // it overlaps the last held entry. For example, committed end 50 with start 0
                // requests from 49. The start is never moved below committedStartIndex.
                catchUpWindow.target == null -> (getCommittedEnd() - 1).coerceAtLeast(committedStartIndex)
                else -> getCommittedEnd()
            }
            val pinnedLive = isPinnedToBottom && detachedTail == null
            val latest = if (
                pinnedLive &&
                catchUpWindow.target == null &&
                CodexTranscriptSyncPolicy.prefersLatestRead(watermarkLive, getCommittedEnd(), lastKnownEntryCount)
            ) readPage(
                scope = forwardScope,
                contextGeneration = context,
                sessionId = id,
                owner = owner,
                suppressFailure = true
            ) { afterIndex ->
                api.getCCTranscriptSlice(
                    sessId = sessionId,
                    engine = engine,
                    limit = 240,
                    afterIndex = afterIndex,
                    latest = true
                )
            } else null
            val fresh = if (latest != null && CodexTranscriptSyncPolicy.acceptsLatestSlice(
                    startIndex = latest.startIndex,
                    entryCount = latest.entries.size,
                    serverTotal = latest.total,
                    committedEnd = getCommittedEnd(),
                    isPinnedToBottom = pinnedLive
                )
            ) {
                latest
            } else {
                // Failures are surfaced only when a restored cached copy is on screen and the view
                // is not pinned live.
                val cacheHandoff = getRestoredCachedPaper() && !pinnedLive
                readPage(
                    scope = forwardScope,
                    contextGeneration = context,
                    sessionId = id,
                    owner = owner,
                    suppressFailure = !cacheHandoff
                ) { afterIndex ->
                    api.getCCTranscriptSlice(
                        sessId = sessionId,
                        sinceEntries = requestedStart,
                        engine = engine,
                        count = catchUpWindow.requestCount(requestedStart, 240),
                        afterIndex = afterIndex
                    )
                }
            }
            val freshEntries = fresh.entries.map { decryptEntry(it) }
            // Rewritten records restart with a full read. The full branch never recurses, so this
            // repeats at most once.
            if (heldRecordsChanged(fresh.copy(entries = freshEntries))) {
                catchUpWindow.reset()
                forwardStage.clear()
                lastKnownEntryCount = null
                return reconcileLocked(true)
            }
            catchUpWindow.observe(fresh.total)
            // An empty slice while the server total is beyond both the committed end and the
            // staged end makes no progress.
            if (fresh.entries.isEmpty() && fresh.total > maxOf(getCommittedEnd(), forwardStage.endIndex)) return false
            // An accepted latest slice supersedes anything staged from earlier forward reads.
            if (fresh === latest) forwardStage.clear()
            // The latest window starts past the committed end and leaves a gap. The held window is
            // cached, then replaced by the latest one.
            if (
                fresh.startIndex > getCommittedEnd() &&
                fresh === latest &&
                isPinnedToBottom &&
                detachedTail == null
            ) {
                persistCache()
                // Only the first replaced window is kept, so repeated jumps still point back to
                // the original held window.
                latestWindowPrevious = latestWindowPrevious ?: CCTranscriptSlice(
                    entries = entries.toList(),
                    startIndex = committedStartIndex,
                    total = total
                )
                setQuestionContextRevision(getQuestionContextRevision() + 1)
                entries.clear()
                entries.addAll(freshEntries)
                clearStreaming()
                entriesVersion += 1
                committedStartIndex = fresh.startIndex
                markHeldWindowDirty()
                _contextQuestion.value = null
            } else if (fresh === latest) {
                // Entries the slice shares with the committed range are skipped. For example,
                // committed end 100 and a slice starting at 95 with 10 entries gives offset 5 and
                // 5 new entries.
                val delta = (getCommittedEnd() - fresh.startIndex).let { offset ->
                    if (offset >= fresh.entries.size) emptyList()
                    else freshEntries.drop(offset)
                }
                if (delta.any { it.kind == "assistant_text" }) clearStreaming()
                appendCommitted(delta)
            } else when (
                forwardStage.receive(freshEntries, fresh.startIndex, fresh.total)
            ) {
                CodexForwardStage.Receipt.NoProgress -> return false
                CodexForwardStage.Receipt.Accepted -> if (forwardStage.isComplete()) {
                    val delta = forwardStage.take()
                    if (delta.any { it.kind == "assistant_text" }) clearStreaming()
                    appendCommitted(delta)
                }
                CodexForwardStage.Receipt.InvalidRange -> {
                    canonicalCursorConfirmed = false
                    catchUpWindow.reset()
                    forwardStage.clear()
                    return reconcileLocked(true)
                }
                CodexForwardStage.Receipt.Rewritten -> {
                    canonicalCursorConfirmed = false
                    catchUpWindow.reset()
                    forwardStage.clear()
                    lastKnownEntryCount = null
                    return reconcileLocked(true)
                }
            }
            total = fresh.total
            adoptRecoveredWindow()
        }
        // The known entry count never decreases.
        lastKnownEntryCount = max(lastKnownEntryCount ?: total, total)
        watermarkLive = true
        clearSourceMissing()
        // The cursor is confirmed only when every server entry is committed.
        canonicalCursorConfirmed = getCommittedEnd() == total
        clearMatchedPending()
        // An Interrupted state is left in place rather than overwritten with Live.
        if (_syncState.value != CodexSyncState.Interrupted) {
            _syncState.value = CodexSyncState.Live
        }
        rebuild()
        // The fetch is recorded against the push snapshot only once non-empty entries have caught
        // up to the total.
        if (entries.isNotEmpty() && getCommittedEnd() >= total) {
            PushReadEvidence.fetched(snapshot)
        }
        persistCache()
        // Progress also counts staged entries that advanced the forward end without being
        // committed yet.
        val endOnlyAdvanced = (forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() }
            ?: getCommittedEnd()) > startForwardEnd
        return getCommittedEnd() >= total ||
            getCommittedEnd() > startCommittedEnd ||
            endOnlyAdvanced
    }
}
