package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentTranscriptWindowPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
) : ViewModel() {
    private var committedStartIndex = 0
    /**
     * Captured once, so any later store generation change cancels every question lookup in this
     * instance.
     */
    private val interruptStoreGeneration: String = CodexInterruptStore.generation
    private var sessionId: String = ""

    private val _blocks = MutableStateFlow<List<CodexBlock>>(emptyList())

    private class ArchivedQuestion(val found: Boolean, val block: CodexBlock?)

    suspend fun previousQuestionContext(boundary: Int): CodexBlock? {
        val target = sessionId
        val user = api.currentUserIdForStorage()
        val revision = questionContextRevision
        val archived = archivedQuestionBefore(target, boundary)
        // Re-check after the archive lookup suspends, so an archived answer is dropped if the
        // session, boundary, user or revision changed meanwhile.
        checkQuestionScope(target, boundary, user, revision)
        if (archived.found) return archived.block
        val knownUserTurns = _blocks.value.count {
            it.kind == CodexBlockKind.User &&
                (it.historyRange?.let { range -> range.first >= boundary } == true)
        }
        var previousUserTailTurns: Int? = null
        var nextUserTailTurns = AgentTranscriptWindowPolicy.previousUserTurns(knownUserTurns)
        val anchor = boundary
        var attempts = 0
        // Probe tail windows of growing size before falling back to walking pages.
        while (attempts < 8) {
            checkQuestionScope(target, anchor, user, revision)
            val slice = api.getCCTranscriptSlice(
                sessionId = target,
                engine = engine,
                tailTurns = nextUserTailTurns,
                limit = 1,
            )
            checkQuestionScope(target, anchor, user, revision)
            val decrypted = slice.entries.firstOrNull()?.let { decryptEntry(it) }
            when (
                val step = AgentTranscriptWindowPolicy.previousUserStep(
                    boundary = anchor,
                    nextTailTurns = nextUserTailTurns,
                    attemptsUsed = attempts,
                    returnedStartIndex = if (decrypted == null) null else slice.startIndex,
                    priorReturnedStartIndex = previousUserTailTurns,
                    foundUserText = decrypted?.kind == "user_text",
                )
            ) {
                is AgentTranscriptWindowPolicy.PreviousUserStep.Found -> return CodexBlock(
                    id = codexCommittedBlockId(step.index),
                    kind = CodexBlockKind.User,
                    text = decrypted?.text.orEmpty(),
                )
                AgentTranscriptWindowPolicy.PreviousUserStep.None -> return null
                is AgentTranscriptWindowPolicy.PreviousUserStep.Next -> {
                    // This start index is passed as priorReturnedStartIndex on the next probe.
                    previousUserTailTurns = slice.startIndex
                    nextUserTailTurns = step.turns
                    attempts++
                }
                AgentTranscriptWindowPolicy.PreviousUserStep.PageWalk -> break
            }
        }
        var pageBefore = boundary
        while (pageBefore > 0) {
            checkQuestionScope(target, boundary, user, revision)
            val page = readEarlierSlice(pageBefore)
            checkQuestionScope(target, boundary, user, revision)
            // Keep only entries before pageBefore; e.g. pageBefore 40 and startIndex 20 keep 20
            // entries, indices 20 to 39, even if the page returned more.
            val entries = page.entries.take((pageBefore - page.startIndex).coerceAtLeast(0))
            // The trimmed page must end exactly at pageBefore; a gap or overlap throws instead of
            // caching a misplaced slice.
            check(
                page.startIndex >= 0 &&
                    page.startIndex < pageBefore &&
                    page.startIndex + entries.size == pageBefore,
            ) { "Non-contiguous question history" }
            // The trimmed page is cached before it is searched, so even a page with no question is
            // kept.
            AgentTranscriptCache.saveOlderPage(
                engine = engine,
                sessionId = target,
                slice = CCTranscriptSlice(
                    entries = entries,
                    startIndex = page.startIndex,
                    total = page.total,
                ),
            )
            // The last user_text in the page is the question nearest the boundary; its global
            // index is startIndex plus the local index.
            val userLocalIndex = entries.indexOfLast { it.kind == "user_text" }
            if (userLocalIndex >= 0) return CodexBlock(
                id = codexCommittedBlockId(page.startIndex + userLocalIndex),
                kind = CodexBlockKind.User,
                text = entries[userLocalIndex].text.orEmpty(),
            )
            // Step back to the start of this page; reaching index 0 without a match returns null.
            pageBefore = page.startIndex
        }
        return null
    }

    /**
     * Throws cancellation rather than returning, so callers never get a block for a session,
     * boundary or user that is no longer current.
     */
    private suspend fun checkQuestionScope(
        target: String,
        boundary: Int,
        user: String,
        revision: Int,
    ) {
        currentCoroutineContext().ensureActive()
        if (
            sessionId != target ||
            committedStartIndex != boundary ||
            api.currentUserIdForStorage() != user ||
            questionContextRevision != revision ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) throw CancellationException("Question scope changed")
    }

    suspend fun loadHistoryPage(): Boolean {
        val before = committedStartIndex
        loadEarlier()
        // True only when the committed boundary moved back to an older slice.
        return committedStartIndex < before
    }
}
