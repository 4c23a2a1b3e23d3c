package com.belmevo.app.ui.cc

import android.app.Application
import androidx.lifecycle.ViewModel
import com.belmevo.app.accessory.AccessoryAgentSource
import com.belmevo.app.accessory.AccessoryAgentState
import com.belmevo.app.accessory.QuanemexAccessoryManager
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCMedia
import com.belmevo.app.data.model.CCTodoDeriveResult
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.AgentSendRetryTicker
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import javax.inject.Inject

// This file shows part 21 of 22 of the class CCSessionViewModel. This part holds the code
// that rebuilds the visible block list and working state, refreshes the catch-up caption,
// the todo list and the accessory status, and the helper that models the detached tail.
// Members used here but declared in other parts of the class:
//   private fun getOutbox(): CCOutboxStore
//   private fun getCommittedEnd(): Int
//   private fun remoteHeldBeyondGap(): Boolean
//   private fun now(): Long
//   private fun detachedActivity(): String?
//   private fun committedBlocks(): List<CCBlock>
//   private class PendingBubble
@HiltViewModel
class CCSessionViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val app: Application,
    private val accessoryManager: QuanemexAccessoryManager
) : ViewModel() {

    // ── UI State ──

    private val _blocks = MutableStateFlow<List<CCBlock>>(emptyList())
    private val _catchUpCaption = MutableStateFlow<CCCatchUpCaption?>(null)
    private val _working = MutableStateFlow<CCWorking?>(null)
    private val _pendingTermPrompt = MutableStateFlow<CCFrame.TermPrompt?>(null)
    private val _activeAsk = MutableStateFlow<CCAskRequest?>(null)
    private val _todoList = MutableStateFlow<CCTodoList?>(null)
    private val _isWorking = MutableStateFlow(false)

    private var sessionId = ""

    private val engine: String

    // Raw transcript rows.
    private val entries: MutableList<CCEntry> = mutableListOf()

    // Transcript index of entries[0].
    private var committedStartIndex: Int = 0

    // Bumped whenever `entries` changes; derived work keys on it.
    private var entriesVersion: Int = 0

    // Staged tail rows with their own start index, kept apart from `entries`.
    private var detachedTail: DetachedTail? = null
    private var detachedVersion: Int = 0

    // Inputs of the catch-up caption.
    private var paintedFromCache = false
    private var lastKnownEntryCount: Int? = null
    private var streamJob: Job? = null

    // Time of the last received frame; feeds the stream liveness check.
    private var lastFrameAt: Long = 0L
    private var catchUpReconcileFailed = false
    private val streamThinking = sortedMapOf<Int, StringBuilder>()
    private val streamText = sortedMapOf<Int, StringBuilder>()

    // ── Working state ──
    private var isWorkingTurn = false
    private var runnerPresumedDead = false
    private var turnEndedExternally = false
    private var workingSinceMs = 0L
    private var liveUsageTokens = 0
    private var officialTuiTokens: Int? = null
    private var officialTuiElapsed = false
    private var officialTuiVerb: String? = null
    private var officialTuiTip: String? = null

    // Inputs the todo list was last derived from.
    private var todoDerivedFrom: Triple<Int, Int, CCTodoList?>? = null
    private var todoDerivedDetached = 0

    // ── Local send queue ──
    // User prompts render immediately, before the transcript contains them.
    private val pending = mutableListOf<PendingBubble>()
    private val networkRetryTicker = AgentSendRetryTicker()

    private var sawSourceContent = false

    private fun rebuild(refreshTasks: Boolean = true) {
        // A waiting prompt wakes the retry ticker on every rebuild.
        if (pending.any { it.waiting }) networkRetryTicker.kick()
        _isWorking.value = isWorkingTurn
        // Once set, this flag is never cleared here, even if the entries empty later.
        if (entries.isNotEmpty()) sawSourceContent = true
        val remoteHeldBeyondGap = remoteHeldBeyondGap()
        val display = committedBlocks().toMutableList()
        val hasTail = detachedTail != null
        val storageOwner = api.currentUserIdForStorage()
        // Pending prompts and their image attachments render only while no tail is detached.
        if (!hasTail) pending.forEach { p ->
            display += CCBlock(
                id = p.id, kind = CCBlockKind.User,
                text = if (p.attachments.isEmpty()) p.text
                else CCUserAttachmentPolicy.pendingBubbleText(p.text, p.attachments.any { !it.mediaType.startsWith("image/") }),
                isFailed = p.failed,
                isRetryable = p.retryAllowed,
                isSending = p.sending && !p.failed && !p.waiting,
                isQueued = p.queued && !p.failed && !p.sending && !p.waiting,
                failureReason = p.failureReason.takeIf { p.failed }, failureDetail = p.failureDetail.takeIf { p.failed },
                background = p.waiting && !p.failed,
                attachmentNames = p.attachments.filterNot { it.mediaType.startsWith("image/") }.map { it.filename },
                sentAt = p.sentAt, landed = p.receipt.landed,
            )
            // Image rows appear only when a storage owner is known, because the file path depends
            // on it; their ids count images alone, skipping other attachments.
            storageOwner?.let { owner -> p.attachments.filter { it.mediaType.startsWith("image/") }.forEachIndexed { index, attachment ->
                display += CCBlock(id = CCUserAttachmentPolicy.pendingImageRowId(p.id, index), kind = CCBlockKind.Image,
                    text = attachment.filename, media = CCMedia(null, null, attachment.filename, attachment.mediaType, null),
                    localImagePath = getOutbox().attachmentFile(owner, attachment).absolutePath,
                )
            } }
        }
        // Streaming buffers are shown only when no gap is held and no tail is detached.
        if (!remoteHeldBeyondGap && !hasTail) {
            // Both maps are sorted by index, so streamed blocks appear in index order, with all
            // thinking before all text.
            streamThinking.forEach { (i, t) ->
                if (t.isNotBlank()) display += CCBlock(
                    id = "stream-think-$i", kind = CCBlockKind.Thinking,
                    text = t.toString(), isStreaming = true
                )
            }
            streamText.forEach { (i, t) ->
                if (t.isNotBlank()) display += CCBlock(
                    id = "stream-asst-$i", kind = CCBlockKind.Assistant,
                    text = t.toString(), isStreaming = true
                )
            }
        }

        // Work status segment — only shown while the turn is actually working.
        // Without a detached tail, tool uses after the last tool result are marked
        // in progress and the newest one names the activity.
        val turnWorking = isWorkingTurn && !runnerPresumedDead && !turnEndedExternally
        var statusAction = if (turnWorking && hasTail) detachedActivity() else null
        if (turnWorking && !hasTail) {
            // Walking from the newest block back, the first ToolResult ends the scan, so only tool
            // uses after the last result are marked, and the first one hit, the newest, names the
            // activity.
            for (i in display.indices.reversed()) {
                val block = display[i]
                if (block.kind == CCBlockKind.ToolResult) break
                if (block.kind == CCBlockKind.ToolUse) {
                    display[i] = block.copy(toolInProgress = true)
                    if (statusAction == null) statusAction = block.toolName
                }
            }
        }

        _blocks.value = display

        // Clear status when processing ends.
        if (!turnWorking) {
            officialTuiTokens = null
            officialTuiElapsed = false
            officialTuiVerb = null
            officialTuiTip = null
            workingSinceMs = 0L
        }
        _working.value = if (turnWorking) CCWorking(CCOfficialTuiStatusPolicy.workingTokens(officialTuiTokens, liveUsageTokens), workingSinceMs, statusAction, officialTuiVerb, officialTuiTip) else null
        publishAccessoryStatus()
        if (refreshTasks) refreshTodoList()
        // This must run after _working is set, because the caption reads _working.value for
        // hasPendingWork.
        refreshCatchUpCaption()
    }

    private fun refreshCatchUpCaption() {
        val state = CCCatchUpCaptionPolicy.caption(
            hasTranscript = entries.isNotEmpty(),
            watermarkAllowsCache = paintedFromCache,
            rowsApparentlyMissing = lastKnownEntryCount?.let { getCommittedEnd() < it } == true,
            catchUpReconcileFailed = catchUpReconcileFailed,
            hasPendingWork = _working.value != null,
            liveStreamLiveness = CCCatchUpCaptionPolicy.observationLive(
                connected = streamJob?.isActive == true,
                lastObservationAt = lastFrameAt,
                now = now(),
            ),
        )
        _catchUpCaption.value = state
    }

    /** Drops the source index of a transcript-derived todo list and persists the result. */
    private fun invalidateTodoGeneration() {
        val cached = _todoList.value ?: return
        // Only a list tied to a transcript position has anything to drop; the cache is left
        // untouched otherwise.
        if (cached.sourceIndex == null) return
        val stale = cached.copy(sourceIndex = null)
        _todoList.value = stale
        AgentTranscriptCache.saveTodoList(engine, sessionId, stale)
    }

    /** Derives the todo list from the loaded transcript and the detached tail,
     *  only when the entry generation, start index, current list or detached
     *  tail changed since the last derivation. */
    private fun refreshTodoList() {
        if (sessionId.isEmpty()) return
        // A new thread has no transcript to derive from yet.
        if (sessionId == "new") return
        val signature = Triple(entriesVersion, committedStartIndex, _todoList.value)
        val cursor = todoDerivedFrom
        // The list is compared by identity, so any new list instance counts as a change even if it
        // holds equal items.
        if (cursor != null && cursor.first == signature.first &&
            cursor.second == signature.second && cursor.third === signature.third &&
            todoDerivedDetached == detachedVersion) return

        // The inputs are recorded before deriving, so a repeat call with the same inputs returns
        // early.
        todoDerivedFrom = signature
        todoDerivedDetached = detachedVersion

        val detached = detachedTail
        // The committed rows are derived first, and the detached tail is derived on top of that
        // result, so a list found in the tail wins.
        for ((start, source) in listOfNotNull(
            committedStartIndex to entries,
            detached?.let { it.start to it.entries }
        )) {
            when (val result = CCTodoList.derive(source, _todoList.value, start)) {
                CCTodoDeriveResult.Unchanged,
                CCTodoDeriveResult.Absent -> Unit
                is CCTodoDeriveResult.Found -> {
                    _todoList.value = result.list
                    AgentTranscriptCache.saveTodoList(engine, sessionId, result.list)
                }
            }
        }
        // Derivation may replace the list, so the signature is taken again; keeping the earlier
        // one would fail the identity check next time and force a needless re-derive.
        todoDerivedFrom = Triple(entriesVersion, committedStartIndex, _todoList.value)
    }

    private fun publishAccessoryStatus() {
        // A pending terminal prompt or question means the agent needs input.
        val state = when {
            _pendingTermPrompt.value != null || _activeAsk.value?.termId != null ->
                AccessoryAgentState.NEEDS_INPUT
            // This is the same test as turnWorking in rebuild. A pending prompt or question still
            // outranks it and the error state.
            isWorkingTurn && !runnerPresumedDead && !turnEndedExternally -> AccessoryAgentState.WORKING
            runnerPresumedDead -> AccessoryAgentState.ERROR
            else -> AccessoryAgentState.IDLE
        }
        accessoryManager.publishAgentStatus(
            AccessoryAgentSource.CLAUDE_CODE,
            sessionId,
            state,
            sessionId.takeIf { it.isNotBlank() && it != "new" },
        )
    }

    private class DetachedTail(
        var start: Int,
        val entries: MutableList<CCEntry>,
        var hiddenBefore: Boolean,
    ) {
        /**
         * The end is exclusive: start 10 with 3 rows gives 13, the index the next row would take.
         */
        val end: Int get() = start + entries.size
        fun dropFirst(amount: Int) {
            // An amount above the row count drops every row: start 10 with 4 rows and dropFirst(6)
            // drops 4 and moves start to 14.
            val count = amount.coerceAtMost(entries.size)
            // The last dropped user row decides whether hidden rows precede the tail.
            repeat(count) { entries[it].takeIf { entry -> entry.kind == "user_text" }?.let { entry -> hiddenBefore = entry.hiddenOnOfficialWindow } }
            entries.subList(0, count).clear()
            start += count
        }
    }

}
