package com.belmevo.app.ui.cursor

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.crypto.E2EKeyStore
import com.belmevo.app.data.local.PreferencesManager
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

class CursorConnectionViewModel(
    private val api: QuanemexCloudAPI,
    private val keyStore: E2EKeyStore,
    private val prefs: PreferencesManager,
    private val store: CursorSessionStore
) : ViewModel() {
    private val _state = MutableStateFlow<CursorSessionState?>(null)
    val state: StateFlow<CursorSessionState?> = _state
    private val _windowStart = MutableStateFlow(0)
    private val _hasOlder = MutableStateFlow(false)
    private var userExpanded = false
    private val _olderHistoryFailure = MutableStateFlow<String?>(null)
    private val streamStates = mutableMapOf<String, CursorSessionState>()
    private val epochPolicy = CursorStreamEpochPolicy()
    @Volatile private var streamGeneration = 0L
    private var olderHistoryRequest: String? = null
    private var olderHistoryStartCursor: Pair<String?, Long?>? = null
    private var olderHistoryCode: String? = null
    private var olderHistoryReanchor = false

    // Loads one older page of history, either by asking the server to replay from its cursor
    // or by fetching the frames before the oldest known sequence. Returns whether the start moved.
    suspend fun loadHistoryPage(): Boolean {
        // Pages already held locally are attached first, and only while no server request is in
        // flight.
        if (olderHistoryRequest == null && canAttachOlderLocal()) {
            return attachOlderLocalPage()
        }
        if (!_hasOlder.value || olderHistoryRequest != null) return false

        val target = executionTargetId()
        // Generation, account and target are captured so every later suspension can detect a
        // switch and drop this page instead of writing into another stream.
        val generation = streamGeneration
        val account = api.currentUserIdForStorage()

        // The refresh runs with olderHistoryReanchor set, and the flag is cleared even if it
        // throws; if the context changed during it, nothing more is done.
        if (CursorOlderHistoryPolicy.requiresReanchor(olderHistoryCode)) {
            olderHistoryReanchor = true
            try {
                refreshConversationHistory()
            } finally {
                olderHistoryReanchor = false
            }
            if (generation != streamGeneration || account != api.currentUserIdForStorage() || executionTargetId() != target) {
                return false
            }
        }

        olderHistoryCode = null
        _olderHistoryFailure.value = null
        val current = _state.value
        val startCursor = current?.olderCursor to paperOldest()
        val oldTranscript = streamStates[target]?.transcript.orEmpty()
        val requestId = UUID.randomUUID().toString()
        olderHistoryRequest = requestId
        olderHistoryStartCursor = startCursor

        var success = false
        try {
            val serverCursor = _state.value?.olderCursor
            if (serverCursor != null) {
                withTimeout(13_000) {
                    api.refreshCursorHistory(target, JSONObject(serverCursor), requestId)
                    // Polls every 16 ms until this request id stops being the pending one or the
                    // context stops being current; the 13 s timeout bounds the wait.
                    while (olderHistoryRequest == requestId && loadHistoryPageCurrent(generation, account, target)) {
                        delay(16)
                    }
                }
            } else {
                val beforeSeq = paperOldest() ?: return false
                if (_state.value?.serverHasOlder != true) return false
                val response = api.getCursorHistoryBefore(target, beforeSeq)
                // Stops before touching any state if the call was cancelled while it was
                // suspended.
                currentCoroutineContext().ensureActive()
                if (!loadHistoryPageCurrent(generation, account, target) || olderHistoryRequest != requestId) return false
                if (response.optString("direction") != "backward" || response.opt("hasMore") !is Boolean) {
                    throw IllegalStateException(L10n.codexTranscriptOlderFailed)
                }
                val frames = historyPageFrames(response, target)
                val hasMore = response.getBoolean("hasMore")
                // Every frame must lie strictly before the requested sequence, and a page that claims more must not be empty.
                if (!frames.all { it.sequence > 0L && it.sequence < beforeSeq } || (hasMore && frames.isEmpty())) {
                    throw IllegalStateException(L10n.codexTranscriptOlderFailed)
                }
                val epoch = response.stringOrNull("streamEpoch")
                val expectedEpoch = epochPolicy.current(target)
                // A page from a different stream epoch is dropped without recording a failure, but
                // only when both epochs are known.
                if (epoch != null && expectedEpoch != null && epoch != expectedEpoch) return false
                val currentFrames = authenticatedCurrentFrames(frames, target)
                // Frames that fail to open are skipped rather than failing the whole page.
                val opened = currentFrames.mapNotNull { frame ->
                    runCatching {
                        CursorProtectedEvent.open(frame.frame, keyStore, prefs.e2eProtectionRequired)
                    }.getOrNull()?.apply {
                        if (frame.sequence > 0L) put("_sequence", frame.sequence)
                    }
                }
                val oldest = frames.map { it.sequence }.minOrNull()
                streamStates[target]?.let { protected ->
                    streamStates[target] = CursorProtectedEvent.prependOlderHistory(
                        protected,
                        opened,
                        hasMore,
                        oldest
                    )
                }
                if (account != null && currentFrames.isNotEmpty()) {
                    // The history generation is read before the IO switch, so the write is tagged
                    // with the owner seen here.
                    val owner = store.historyGeneration
                    withContext(Dispatchers.IO) {
                        store.appendFrames(account, target, currentFrames, owner)
                    }
                    if (loadHistoryPageCurrent(generation, account, target)) {
                        refreshArchiveBounds(target)
                    }
                }
                publishStreams()
            }
            currentCoroutineContext().ensureActive()
            if (!loadHistoryPageCurrent(generation, account, target)) return false
            moveOlderPageIntoDetached(target, oldTranscript)
            userExpanded = true
            _windowStart.value = CursorTranscriptWindowPolicy.loadOlderStart(_windowStart.value)
            refreshTranscriptWindow()
            // Success means the (olderCursor, oldest sequence) pair moved; if it is unchanged, for
            // example (null, 40) both times, a failure is recorded.
            success = startCursor != (_state.value?.olderCursor to paperOldest())
            if (!success) recordOlderHistoryFailure(olderHistoryCode, null)
            return success
        } catch (error: TimeoutCancellationException) {
            if (loadHistoryPageCurrent(generation, account, target)) {
                recordOlderHistoryFailure(olderHistoryCode, null)
            }
            throw error
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (loadHistoryPageCurrent(generation, account, target)) {
                recordOlderHistoryFailure(CursorOlderHistoryPolicy.failureCode(error) ?: olderHistoryCode, error)
            }
        } finally {
            // Clears the pending request only if it is still this one, or if none is pending and
            // the context is still current. This includes the early returns above.
            if (olderHistoryRequest == requestId || (olderHistoryRequest == null && loadHistoryPageCurrent(generation, account, target))) {
                olderHistoryRequest = null
                olderHistoryStartCursor = null
            }
        }
        return success
    }

    companion object
}
