package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentOlderPagePresentation.Slot
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CCSessionViewModel(
    private val api : QuanemexCloudAPI,
    private val engine: String,
) : ViewModel() {

    private val entries = mutableListOf<CCEntry>()
    private val streamText = sortedMapOf<Int, StringBuilder>()
    private val streamThinking = sortedMapOf<Int, StringBuilder>()
    private val pending = mutableListOf<PendingBubble>()
    private var anchored = false
    private var committedStartIndex = 0
    private var historySourceRevision = 0
    private var turnEndedExternally = false
    private var liveUsageTokens = 0
    private var officialTuiTokens: Int? = null
    private var officialTuiElapsed = false
    private var officialTuiVerb: String? = null
    private var officialTuiTip: String? = null
    private val _turnWasInterrupted = MutableStateFlow(false)

    private var sessionId: String? = null

    private val _hasOlder = MutableStateFlow(false)
    private val _loadingOlder = MutableStateFlow(false)
    private val _olderPageFailed = MutableStateFlow(false)
    private val _olderPageStatus = MutableStateFlow<String?>(null)

    private var detachedTail: DetachedTail? = null

    private fun detachedActivity(): String? {
        val tail = detachedTail ?: return null
        // The tail is scanned newest first, and a tool_result reached first means the latest tool
        // has finished. For the tail [tool_use "grep", tool_result], the scan hits tool_result and
        // returns null.
        for (i in tail.entries.indices.reversed()) {
            val entry = tail.entries[i]
            if (entry.kind == "tool_result") return null
            if (entry.kind == "tool_use") return entry.name
        }
        return null
    }

    /**
     * Looks up the nearest question before the committed window. Every suspension
     * is fenced by the storage user, selected session, source revision, and window
     * start so a stale answer never reaches the current state.
     */
    internal suspend fun questionBeforeWindow():
        CCLocateBarPolicy.BeforeWindow<CCBlock>? {
        val start = committedStartIndex
        if (!anchored) return null
        // A window already at index 0 has nothing before it, so the result carries no question
        // without any lookup.
        if (start <= 0) return CCLocateBarPolicy.BeforeWindow(start, null)
        val sid = sessionId
        val owner = api.currentUserIdForStorage()
        val revision = historySourceRevision
        fun current(): Boolean =
            sessionId == sid
                && api.currentUserIdForStorage() == owner
                && historySourceRevision == revision
                && committedStartIndex == start

        val lookup = withContext(Dispatchers.IO) { questionsBeforeLookup(sid, start) }
        // The session, storage user, revision or window start may have changed during the IO
        // lookup, so a stale result is dropped rather than shown.
        if (!current() || lookup == null) return null
        questionBlock(lookup.found)?.let {
            return CCLocateBarPolicy.BeforeWindow(start, it)
        }
        val boundary = lookup.missingAt
            ?: return CCLocateBarPolicy.BeforeWindow(start, null)
        val slice = try {
            api.getCCTranscriptSlice(sid, boundary, engine, limit = 1)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        // This is fenced again because the network call suspended as well.
        if (!current()) return null
        // The slice counts only if it starts exactly at the boundary and its first entry is user
        // text; anything else yields an empty candidate list.
        val boundaryTurn = slice
            ?.takeIf { it.startIndex == boundary }
            ?.entries
            ?.firstOrNull()
            ?.takeIf { it.kind == "user_text" }
            ?.let { listOf(boundary to decryptEntry(it)) }
            ?: emptyList()
        return CCLocateBarPolicy.BeforeWindow(start, questionBlock(boundaryTurn))
    }

    private fun questionBlock(candidates: List<Pair<Int, CCEntry>>): CCBlock? =
        candidates.firstNotNullOfOrNull { (candidateIdx, candidateEntry) ->
            ccCommittedRows(
                candidateEntry,
                candidateIdx,
                striped = false,
                undoMode = false,
            ).firstOrNull()?.takeIf {
                // Only a real user row qualifies; synthetic injected user text is skipped and the
                // next candidate is tried.
                it.kind == CCBlockKind.User &&
                    !CCSyntheticUserInjection.matches(it.text)
            }
        }

    private fun refreshOlderPageStatus() {
        // With no entries the status is left unchanged.
        if (entries.isEmpty()) return
        val slot = AgentOlderPagePresentation.slot(
            hasOlder = _hasOlder.value,
            loading = _loadingOlder.value,
            failed = _olderPageFailed.value,
        )
        val ownedTexts = setOf(
            L10n.ccTranscriptLoadingOlder,
            L10n.ccTranscriptOlderHint,
            L10n.ccTranscriptOlderFailed,
        )
        _olderPageStatus.value = when (slot) {
            Slot.Loading -> L10n.ccTranscriptLoadingOlder
            Slot.Failed -> L10n.ccTranscriptOlderFailed
            Slot.Hint -> null
            // Only the texts this method owns are cleared, so a status set elsewhere survives
            // Hidden.
            Slot.Hidden -> _olderPageStatus.value.takeIf { it !in ownedTexts }
        }
    }

    private fun clearStreaming() {
        streamText.clear()
        streamThinking.clear()
    }

    private fun clearMatchedPending() {
        if (pending.isEmpty()) return
        val yieldedTexts = (entries.asSequence() + (detachedTail?.entries?.asSequence() ?: emptySequence()))
            .filter { it.kind == "user_text" }
            .mapNotNull { it.text }
            .toList()
        val matched = pending.filter { p ->
            val marker = p.outboxId?.let(CCOutboxPayload::marker)
            if (marker != null) {
                // With a marker, text equality is a fallback only when there are no attachments.
                yieldedTexts.any { it.contains(marker) } ||
                    (p.attachments.isEmpty() && p.text in yieldedTexts)
            } else {
                p.text in yieldedTexts
            }
        }
        pending.removeAll(matched)
        val userId = api.currentUserIdForStorage()
        if (userId != null) {
            for (p in matched) {
                val outboxId = p.outboxId ?: continue
                // Bubbles without their own outbox session are removed under the current session.
                getOutbox().remove(userId, p.outboxSession ?: sessionId, outboxId)
            }
        }
        if (matched.isNotEmpty()) {
            // The draft is adopted only when at least one send actually landed.
            maybeAdoptDraft(CCNewSessionAdoptProof.Landed)
        }
    }

    // ── Helpers ──

    fun retireFailedDraftAttempts() {
        val retiredIds = CCNewSessionDraftCardPolicy.failedAttemptIdsToRetire(
            sessionId = sessionId,
            pending = pending.map { it.id to it.failed },
        ).toSet()
        if (retiredIds.isEmpty()) return
        val retired = pending.filter { it.id in retiredIds }
        pending.removeAll { it.id in retiredIds }
        val userId = api.currentUserIdForStorage()
        if (userId != null) {
            for (p in retired) {
                val outboxId = p.outboxId ?: continue
                getOutbox().remove(userId, p.outboxSession ?: sessionId, outboxId)
            }
        }
        rebuild()
    }

    // ── Actions ──

    fun send(text: String) {
        val body = text.trim()
        // Whitespace-only input sends nothing and leaves all state untouched.
        if (body.isEmpty()) return
        // Re-anchor to the latest rows whether or not the phone is online.
        reanchorToLatest()
        retireFailedDraftAttempts()
        _turnWasInterrupted.value = false
        val id = ccNewPendingSendId()
        pending.add(PendingBubble(id, body, false))
        // Per-turn usage and status readouts restart, so the new turn does not show the previous
        // turn's numbers.
        turnEndedExternally = false
        liveUsageTokens = 0
        officialTuiTokens = null
        officialTuiElapsed = false
        officialTuiVerb = null
        officialTuiTip = null
        markProgress()
        // The pending bubble is rebuilt into view before delivery or waiting begins.
        rebuild()
        if (!phoneOnline()) {
            // Phone offline: wait instead of delivering now.
            enterWaiting(id)
            return
        }
        viewModelScope.launch { deliver(id, body) }
    }

}
