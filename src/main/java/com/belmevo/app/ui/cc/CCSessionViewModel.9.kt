package com.belmevo.app.ui.cc

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCTranscriptSlice
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CCSessionViewModel : ViewModel() {
    suspend fun loadHistoryPage(): Boolean {
        val before = committedStartIndex
        loadEarlier()
        // This is true only if the start index moved lower, meaning rows were prepended.
        return committedStartIndex < before
    }

    /**
     * Pulls one older turn-page and prepends it to the committed entries. Older
     * history is read from the local archive below `committedStartIndex` first,
     * then from remote slices. Returns the number of blocks added.
     */
    suspend fun loadEarlier(): Int {
        // This waits for any window job so committedStartIndex is settled before it is read.
        windowJob?.join()
        if (!_hasOlder.value || _loadingOlder.value || committedStartIndex <= 0) return 0
        _loadingOlder.value = true; _olderPageFailed.value = false
        refreshOlderPageStatus()
        return try {
            val page = AgentTranscriptWindowPolicy.olderTurnPage(committedStartIndex, emptyList())
            if (page.limit <= 0) {
                _hasOlder.value = false
                refreshOlderPageStatus()
                return 0
            }
            val requestedStart = committedStartIndex
            val requestedSession = sessionId
            val requestedUser = api.currentUserIdForStorage()
            val requestedSourceRevision = historySourceRevision
            val archivePage = withContext(Dispatchers.IO) {
                AgentTranscriptCache.loadEarlier(
                    engine,
                    sessionId,
                    requestedStart,
                    480
                )
            }
            // Each suspension point can let the window move, switch session or user, or change the
            // history source. The page is then dropped and 0 returned, so rows are never prepended
            // to a window they don't belong to.
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            if (archivePage != null && archivePage.entries.isNotEmpty()) {
                return prependOlderPage(archivePage.entries, archivePage.startIndex)
            }

            // Nothing cached locally: fetch the page from remote slices, store it,
            // then join it with any cached rows directly before it.
            val slice = api.getCCTranscriptSlice(
                sessionId,
                page.fromIndex,
                engine,
                limit = page.limit
            )
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            val decrypted = slice.entries.map(::decryptEntry)
            val remoteStart = slice.startIndex
            val missing = requestedStart - remoteStart
            // The slice must start below the requested start and reach it. With requestedStart 120
            // and remoteStart 80, the 40 missing rows must all be present. A slice of only 30
            // entries is marked as a failed page instead.
            if (remoteStart < 0 || missing <= 0 || missing > decrypted.size) {
                _olderPageFailed.value = true
                return 0
            }
            val remote = decrypted.take(missing)
            val cachedTotal = lastKnownEntryCount ?: total
            AgentTranscriptCache.saveOlderPage(
                engine,
                sessionId,
                CCTranscriptSlice(remote, remoteStart, cachedTotal)
            )
            val combined = withContext(Dispatchers.IO) {
                AgentTranscriptCache.loadEarlier(
                    engine,
                    requestedSession,
                    remoteStart,
                    480
                )
            }
            if (committedStartIndex != requestedStart ||
                sessionId != requestedSession ||
                api.currentUserIdForStorage() != requestedUser ||
                historySourceRevision != requestedSourceRevision
            ) return 0
            // Cached rows are joined only when they end exactly at remoteStart. Otherwise a gap or
            // overlap would be committed, so the remote rows are prepended alone.
            if (
                combined != null && combined.entries.isNotEmpty() &&
                combined.startIndex < remoteStart &&
                combined.startIndex + combined.entries.size == remoteStart
            ) prependOlderPage(combined.entries + remote, combined.startIndex)
            else prependOlderPage(remote, remoteStart)
        } catch (error: CancellationException) {
            // Cancellation is rethrown so it is not shown as a failed page.
            throw error
        } catch (_: Exception) {
            _olderPageFailed.value = true
            0
        } finally {
            // This runs on every exit, including the early returns, so the loading flag never
            // stays set.
            _loadingOlder.value = false
            refreshOlderPageStatus()
        }
    }

    private fun prependOlderPage(older: List<CCEntry>, requestedStart: Int): Int {
        val before = _blocks.value.size
        entries.addAll(0, older)
        entriesVersion ++
        committedStartIndex = requestedStart
        windowHiddenCarry = false
        localOlderMissingAt = null
        _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
        _olderPageFailed.value = false
        rebuild()
        persistCache()
        recoverLoadedMedia()
        // Rebuilding can yield fewer blocks than before, so a negative difference is reported as
        // 0.
        return (_blocks.value.size - before).coerceAtLeast(0)
    }

    private fun invalidateOnShrink(total: Int, previousEnd: Int) {
        if (total >= previousEnd) return
        invalidateTodoGeneration()
        invalidateArchive()
    }

    private var detachedTail: DetachedTail? = null
        set(value) {
            // Setting a tail also updates the detached flag, so the two never disagree.
            field = value
            _windowDetached.value = value != null
        }

    val windowDetached: StateFlow<Boolean> = _windowDetached.asStateFlow()

    var followingLatest: Boolean = true

    val latestReanchors: StateFlow<Int> = _latestReanchors.asStateFlow()

    // Local archive rows can be attached only for an anchored, idle window that
    // has not already found the archive missing at the current start index.
    val canAttachOlderLocal: Boolean
        get() = anchored &&
            committedStartIndex > 0 &&
            localOlderMissingAt != committedStartIndex &&
            windowJob == null &&
            !_loadingOlder.value

    private val newestCommitted: List<CCEntry>
        get() = detachedTail?.entries ?: entries
}
