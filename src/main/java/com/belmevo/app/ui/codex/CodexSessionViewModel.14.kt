package com.belmevo.app.ui.codex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cc.AgentTranscriptWindowPolicy
import com.belmevo.app.ui.chat.CodexOlderPageBudget
import com.belmevo.app.ui.chat.TranscriptHistoryReadPool
import com.belmevo.app.ui.chat.TranscriptHistoryTransferPolicy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI,
    private val engine: String,
    private var sessionId: String,
    private var sourceDeviceId: String? = null,
) : ViewModel() {
    private companion object {
        val atomicCreatePreferencesLock = Any()
    }
    private val entries: MutableList<CCEntry> = mutableListOf()
    /**
     * Captured once at construction; any later store generation change retires this view model's
     * older-page reads.
     */
    private val interruptStoreGeneration: String = CodexInterruptStore.generation
    private val olderPageBudget = CodexOlderPageBudget()
    private val forwardHistoryTransfer = TranscriptHistoryTransferPolicy()
    private val olderReads = TranscriptHistoryReadPool<CCTranscriptSlice>()

    private var committedStartIndex: Int = 0

    val historyStartIndex: Int
        get() = committedStartIndex

    private val _hasOlder = MutableStateFlow(false)

    var questionContextRevision by mutableStateOf(0)
        private set

    // Rejects a page read once the revision, session, account or store generation has moved on.
    private fun checkReadScope(revision: Int, targetSessionId: String, userId: String?) {
        // A replaced revision is an error, while a changed session, account or store generation is
        // treated as cancellation.
        if (revision != questionContextRevision) {
            throw IllegalStateException("History source replaced")
        }
        if (targetSessionId != sessionId ||
            userId != api.currentUserIdForStorage() ||
            interruptStoreGeneration != CodexInterruptStore.generation
        ) {
            throw CancellationException("History scope changed")
        }
    }

    private suspend fun readPage(
        transferKey: String,
        revision: Int,
        targetSessionId: String,
        userId: String?,
        interactive: Boolean,
        fetch: suspend (Int) -> CCTranscriptSlice,
    ): CCTranscriptSlice {
        val startedAt = historyClock()
        val responseByteBudget = forwardHistoryTransfer.budget(transferKey, startedAt, interactive)
        val slice = try {
            fetch(responseByteBudget)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure is charged to the transfer budget only if this coroutine is still active
            // and the read's scope is unchanged; stale failures propagate without touching it.
            currentCoroutineContext().ensureActive()
            checkReadScope(revision, targetSessionId, userId)
            forwardHistoryTransfer.failed(transferKey)
            throw error
        }
        currentCoroutineContext().ensureActive()
        checkReadScope(revision, targetSessionId, userId)
        if (notFoundIsMissing(slice)) {
            throw CodexSourceMissingException()
        }
        val finishedAt = historyClock()
        forwardHistoryTransfer.received(
            transferKey,
            responseByteBudget,
            slice.responseBytes,
            finishedAt - startedAt,
            finishedAt,
        )
        return slice
    }

    private fun adoptRecoveredWindow() {
        _hasOlder.value = CodexOlderPagePresentation.hasOlder(committedStartIndex)
        refreshOlderPageStatus()
    }

    private fun historyScope(): String {
        // Any change in generation, user, device, session or revision yields a different key.
        return "${CodexInterruptStore.generation}|${api.currentUserIdForStorage()}|${sourceDeviceId}|${sessionId}|$questionContextRevision"
    }

    /**
     * Monotonic seconds, e.g. 2_500_000_000 ns gives 2.5.
     */
    private fun historyClock(): Double = System.nanoTime() / 1e9

    private suspend fun readEarlierSlice(before: Int): CCTranscriptSlice {
        if (interruptStoreGeneration != CodexInterruptStore.generation) {
            throw CancellationException("History account retired")
        }
        val targetSessionId = sessionId
        val scope = historyScope()
        // Reads are keyed by scope plus the `before` index, so each page in each scope gets its
        // own entry.
        return olderReads.read("$scope|$before") {
            val cached = withContext(Dispatchers.IO) {
                AgentTranscriptCache.freshSlice(
                    engine = engine,
                    sessionId = targetSessionId,
                    target = AgentTranscriptWindowPolicy.olderPage(before, 240),
                )
            }
            currentCoroutineContext().ensureActive()
            // The scope may have changed while the cache read was suspended; a stale result is
            // dropped as cancellation.
            if (historyScope() != scope) {
                throw CancellationException("History scope changed")
            }
            // A fresh cached slice returns early and never touches the byte budget.
            cached?.let { return@read it }
            val responseByteBudget = olderPageBudget.bytes(scope)
            val request = AgentTranscriptWindowPolicy.olderPage(before, 240)
            try {
                val slice = api.getCCTranscriptSlice(
                    sessionId = targetSessionId,
                    fromIndex = request.fromIndex,
                    engine = engine,
                    limit = request.limit,
                    olderPage = true,
                    responseByteBudget = responseByteBudget,
                )
                currentCoroutineContext().ensureActive()
                if (historyScope() != scope) {
                    throw CancellationException("History scope changed")
                }
                // Success is recorded before the notFound check, so a not-found reply still counts
                // as a completed transfer for the budget.
                olderPageBudget.succeeded(scope)
                if (slice.notFound) {
                    throw CodexSourceMissingException()
                }
                // Entries are decrypted here, so callers, including the cache save in
                // prefetchEarlier, receive decrypted entries.
                val decryptedSlice = slice.copy(entries = slice.entries.map { decryptEntry(it) })
                decryptedSlice
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                olderPageBudget.failed(scope)
                throw error
            }
        }
    }

    suspend fun prefetchEarlier() {
        // Start, scope and session are captured before suspending so the result can be checked
        // against the state at call time.
        val start = committedStartIndex
        val scope = historyScope()
        val targetSessionId = sessionId
        if (!_hasOlder.value || start <= 0) return
        try {
            val slice = readEarlierSlice(before = start)
            currentCoroutineContext().ensureActive()
            // Saved only if nothing moved and the slice is contiguous with start.
            if (historyScope() == scope &&
                committedStartIndex == start &&
                slice.total >= start &&
                TranscriptHistoryTransferPolicy.contiguous(start, slice.startIndex, slice.entries.size)
            ) {
                AgentTranscriptCache.saveOlderPage(
                    engine = engine,
                    sessionId = targetSessionId,
                    slice = slice,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            // Prefetch is best effort; a failed older-page read is ignored.
        }
    }

}
