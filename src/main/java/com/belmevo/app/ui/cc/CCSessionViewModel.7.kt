package com.belmevo.app.ui.cc

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2ECodec
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.codex.CodexWatchLeases
import com.belmevo.app.util.L10n
import com.belmevo.app.util.PhoneNetworkReachability
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CCSessionViewModel(
    private val appContext: Context,
    private val api: QuanemexCloudAPI,
    private val e2eCodec: E2ECodec,
    private val agentDisplayMode: AgentDisplayMode,
    private val presenceStore: CcPresenceStore,
    private val engine: String,
) : ViewModel() {

    lateinit var sessionId: String
        private set

    private val _attaching = MutableStateFlow(false)
    private val _readFailure = MutableStateFlow<CCTranscriptReadFailure?>(null)
    private val _sourceMissing = MutableStateFlow(false)
    private val _hasOlder = MutableStateFlow(false)

    private val entries = mutableListOf<CCEntry>()
    private val pending = mutableListOf<PendingBubble>()
    private val reconcileMutex = Mutex()

    private var committedStartIndex = 0
    private var entriesVersion = 0
    private var total = 0
    private var lastKnownEntryCount: Int? = null
    private var historyReadPending = false

    private var windowHiddenCarry = false
    private var paintedFromCache = false

    private val catchUpRetries = CCCatchUpRetryScheduler()
    private var catchUpReconcileFailed = false

    private fun adoptSession(real: String) {
        // sessionId is lateinit; reading it before the first assignment throws
        // UninitializedPropertyAccessException.
        val prior = sessionId
        sessionId = real
        CodexWatchLeases.shared.opened(engine, real)
        if (prior == "new") {
            // Composer-born bubbles carry the "new" sentinel outbox key — move
            // them to the real id.
            val moved = pending
                .filter { it.outboxSession == "new" && it.outboxId != null }
            val userId = api.currentUserIdForStorage()
            // Bubbles are re-keyed only after the outbox records actually migrated, so each
            // bubble's key keeps matching its stored record.
            if (userId != null && moved.isNotEmpty() &&
                outbox.migrateRecords(userId, "new", real, moved.mapNotNull { it.outboxId }.toSet())) {
                moved.forEach { it.outboxSession = real }
            }
        }
        // A concrete session id now exists — re-decide the reader.
        agentDisplayMode.markSessionLive(engine)
        scheduleHistoryRead()
    }

    private fun handleDeviceToolCall(frame: CCFrame.DeviceToolCall) {
        // Calls without an id or tool name are ignored.
        if (frame.callId.isEmpty() || frame.tool.isEmpty()) return
        viewModelScope.launch { runDeviceToolCall(frame) }
    }

    /** Decrypts an entry's `text` for this stream's session. When the entry
     *  has no text, or the codec hands back the same text instance, the
     *  original entry is returned. */
    private fun decryptEntry(entry: CCEntry): CCEntry {
        val sealed = entry.text ?: return entry
        val opened = e2eCodec.decryptEntryText(streamSessionId(), sealed)
        // Identity, not equality: the entry is copied only when the codec returned a new string,
        // so an unchanged entry keeps its instance.
        return if (opened === sealed) entry else entry.copy(text = opened)
    }

    private fun applyAppend(frame: CCFrame.TranscriptAppend) {
        // While the remote transcript sits past a gap, entries are not touched; only the highest
        // total seen is kept so a later read knows how far to catch up.
        if (remoteHeldBeyondGap()) {
            lastKnownEntryCount =
                maxOf(lastKnownEntryCount ?: frame.total, frame.total)
            return
        }

        val action = AgentTranscriptAppendPolicy.action(
            entries.isEmpty(),
            committedEnd = committedEnd,
            frameStartIndex = frame.startIndex,
            frameEntryCount = frame.entries.size,
        )
        when (action) {
            AgentTranscriptAppendPolicy.Action.ACCEPT_OPEN_WINDOW -> {
                // A negative start index is clamped to 0, so the window never claims rows before
                // the first.
                committedStartIndex = frame.startIndex.coerceAtLeast(0)
                detachedTail = null
                windowHiddenCarry = false
                entries.clear()
                entries += frame.entries.map { decryptEntry(it) }
                entriesVersion += 1
                markHeldWindowDirty()
                lastKnownEntryCount = frame.total
                // total only grows; a frame reporting fewer rows does not shrink it.
                total = maxOf(total, frame.total)
                _hasOlder.value = AgentOlderPagePresentation.hasOlder(committedStartIndex)
                persistCache()
                rebuild()
                refreshOlderPageStatus()
                return
            }
            AgentTranscriptAppendPolicy.Action.DROP_GAP -> {
                scheduleHistoryRead()
                return
            }
            AgentTranscriptAppendPolicy.Action.APPEND -> Unit
        }

        // A frame starting past what we hold leaves a gap; read history instead.
        if (frame.startIndex > committedEnd) {
            scheduleHistoryRead()
            return
        }

        // Skip entries the in-memory transcript already covers. Decrypt
        // before the compare below so it keys off plaintext, not ciphertext.
        val skip = committedEnd - frame.startIndex

        // Before trusting the frame, check that the last committed row matches
        // the frame's copy of it; on divergence commit nothing and force a
        // full history read.
        val ours = newestCommitted.lastOrNull()
        if (skip > 0 && ours != null) {
            // This is the frame's copy of our last committed row. For example, committedEnd 10 and
            // frame.startIndex 7 give skip 3, and frame.entries[2] is row 9, the one we hold last.
            val theirs = frame.entries.getOrNull(skip - 1)?.let { decryptEntry(it) }
            if (theirs != null &&
                (ours.kind != theirs.kind || ours.text != theirs.text)
            ) {
                invalidateArchive()
                scheduleHistoryRead(true)
                return
            }
        }
        // skip at or beyond the frame's size means the frame holds nothing past committedEnd.
        val fresh = if (skip >= frame.entries.size) emptyList()
        else frame.entries.drop(skip).map { decryptEntry(it) }
        if (fresh.isNotEmpty()) {
            // The authoritative committed assistant text landed —
            // drop the transient streaming partial so it isn't shown
            // alongside its own committed form.
            if (fresh.any { it.kind == "assistant_text" }) clearStreaming()
            appendCommitted(fresh)
            clearMatchedPending()
            persistCache()
        }
        lastKnownEntryCount = frame.total
        total = maxOf(total, frame.total)
        // The server reports more rows than we hold, so fetch the rest from history.
        if (committedEnd < total) {
            scheduleHistoryRead()
        }
        rebuild()
    }

    /**
     * Reconcile the held transcript against the session's history source
     * under [reconcileMutex], then render. A rewritten source resets the
     * history source and retries with a full read. Returns the read's result;
     * a failure updates the failure state, schedules a catch-up retry and
     * is rethrown.
     */
    @Throws(CCTranscriptBigGap::class, CCTranscriptSourceMissing::class)
    private suspend fun reconcile(forceFull: Boolean = false): Boolean =
        reconcileMutex.withLock {
            // Set for the whole read so rebuilds during it can show the catching-up state.
            historyReadPending = true
            // committedEnd before the read, used below to tell whether this pass made progress.
            val startedFrom = committedEnd
            try {
                var read = try {
                    reconcileLocked(forceFull)
                } catch (rewritten: CCHistoryReadBatch.SourceRewritten) {
                    resetHistorySource()
                    invalidateArchive()
                    reconcileLocked(forceFull = true)
                }
                if (read) {
                    historyReadPending = false
                    catchUpReconcileFailed = false
                    _readFailure.value = null
                    _sourceMissing.value = false
                    _attaching.value = false
                    clearFatal(L10n.transcriptLoadFailed)
                    paintedFromCache = false // reconciled against the live source
                    rebuild()
                    if (entries.isNotEmpty()) persistCache()
                    // Only the cc engine with a concrete session id marks the session live.
                    if (engine == "cc" && sessionId != "new" && sessionId.isNotBlank()) {
                        agentDisplayMode.markSessionLive("cc")
                    }
                    // A null lastKnownEntryCount counts as caught up.
                    if (committedEnd < (lastKnownEntryCount ?: committedEnd)) {
                        // Still behind: read again if this pass made progress,
                        // otherwise retry later.
                        if (committedEnd > startedFrom) scheduleHistoryRead()
                        else scheduleCatchUpRetry()
                    } else {
                        catchUpConverged()
                    }
                    recoverLoadedMedia()
                }
                refreshCatchUpCaption()
                read
            } catch (error: Exception) {
                // Cancellation is rethrown untouched so it never sets failure state or schedules a
                // retry.
                if (error is CancellationException) throw error
                // A missing source: flag it and stop the attaching state.
                if (error is CCTranscriptSourceMissing) {
                    _sourceMissing.value = true
                    _attaching.value = false
                    scheduleCatchUpRetry()
                    throw error
                }
                catchUpReconcileFailed = true
                // When rows are already held they stay on screen, and only the catch-up caption
                // reflects the failure.
                if (entries.isEmpty()) {
                    this@CCSessionViewModel._readFailure.value =
                        CCTranscriptReadFailure.classify(
                            error,
                            PhoneNetworkReachability.online(appContext).value,
                            presenceStore.online.value == false,
                        )
                }
                refreshCatchUpCaption()
                // Only a failure while attached counts against the Mac path.
                if (catchUpRetries.attached &&
                    engine == "cc" && sessionId != "new" && sessionId.isNotBlank()
                ) {
                    agentDisplayMode.markCcMacPathFailed()
                }
                scheduleCatchUpRetry()
                throw error
            } finally {
                // Clear the pending flag and rebuild if the read did not
                // already do so, so the catching-up indicator can't stick.
                if (historyReadPending) {
                    historyReadPending = false
                    rebuild()
                }
            }
        }

}
