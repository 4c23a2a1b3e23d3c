package com.belmevo.app.ui.cc

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCSubagentRosterAgent
import com.belmevo.app.data.model.CCTodoList
import com.belmevo.app.util.AgentSessionAdoptedEvents
import com.belmevo.app.util.isCanonicalSessionUuid
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class CCSessionViewModel : ViewModel() {

    private val entries = mutableListOf<CCEntry>()
    private var lastSeq: Long = 0L

    // Absolute index of the first entry held in `entries`.
    private var committedStartIndex: Int = 0

    private var detachedTail: DetachedTail? = null
    private var historySourceRevision = 0
    private var historyReadPending = false
    private var stagedHistoryRead: Pair<String, CCHistoryReadBatch<CCEntry>>? = null
    private var lastKnownEntryCount: Int? = null
    private var sawSourceContent = false
    private var paintedFromCache = false
    private var anchored = false

    // A detached tail, when present, defines where the committed history ends.
    private val committedEnd: Int
        get() = detachedTail?.end ?: (committedStartIndex + entries.size)

    /**
     * The third flag is true only for a cache-painted, not yet anchored view that still holds
     * entries.
     */
    private fun remoteHeldBeyondGap(): Boolean = CCReadHold.holdsRemote(
        historyReadPending,
        stagedHistoryRead?.second,
        paintedFromCache && !anchored && entries.isNotEmpty(),
    )

    /**
     * True when any sign shows the source record had content. A null lastKnownEntryCount counts as
     * zero.
     */
    private fun sourceRecordWasSeen(): Boolean =
        sawSourceContent || entries.isNotEmpty() || committedEnd > 0 ||
            (lastKnownEntryCount ?: 0) > 0

    private fun resetHistorySource() {
        // The revision bump lets results of reads started before this reset be told apart from
        // newer ones.
        historySourceRevision++
        historyReadPending = true
        stagedHistoryRead = null
        lastKnownEntryCount = null
    }

    private fun scheduleHistoryRead(forceFull: Boolean = false) {
        // Only a forced read resets the source. Otherwise the staged read and known entry count
        // are kept and the read is just marked pending.
        if (forceFull) resetHistorySource() else historyReadPending = true
        // runCatching swallows any exception from reconcile, so it never reaches viewModelScope's
        // handler.
        viewModelScope.launch { runCatching { reconcile(forceFull = forceFull) } }
    }

    fun toggleTaskListPanel() {
        taskListPanelCollapsed.value = !taskListPanelCollapsed.value
    }

    fun toggleSubagentRoster() {
        subagentRosterExpanded.value = !subagentRosterExpanded.value
    }

    var restoredCachedPaper: Boolean by mutableStateOf(false)
        private set
    private var pendingRealSessionId: String? = null
    internal var sessionId: String? = null

    // Mirrors sessionId for the file preview sheet.
    private val _filePreviewSessionId = MutableStateFlow("")
    val filePreviewSessionId: StateFlow<String> = _filePreviewSessionId.asStateFlow()

    private fun setSessionId(value: String) { sessionId = value; _filePreviewSessionId.value = value }

    // Tool images the user opened, keyed "<sessionId>|<blockId>"; any other tool image stays closed.
    fun toolImageKey(blockId: String): String = "$sessionId|$blockId"
    private val _openedToolImages = MutableStateFlow<Set<String>>(emptySet())
    val openedToolImages: StateFlow<Set<String>> = _openedToolImages.asStateFlow()

    /**
     * Non-tool images are never reported closed. The key uses the committed block id built from
     * stableId and absoluteIndex.
     */
    fun toolImageClosed(e: CCEntry, absoluteIndex: Int) = CCUserAttachmentPolicy.isToolImage(e) &&
        toolImageKey(ccCommittedBlockId(e.stableId, absoluteIndex)) !in _openedToolImages.value

    fun openToolImage(blockId: String) {
        val key = toolImageKey(blockId)
        // An already opened key returns early, so retryImage runs only on the first open.
        if (key in _openedToolImages.value) return
        _openedToolImages.value = _openedToolImages.value + key
        retryImage(blockId)
    }

    /**
     * These lateinit flows throw UninitializedPropertyAccessException if read before they are
     * assigned.
     */
    lateinit var hasOlder: StateFlow<Boolean>
        private set
    lateinit var isLoadingOlder: StateFlow<Boolean>
        private set
    lateinit var olderPageFailed: StateFlow<Boolean>
        private set
    lateinit var olderPageStatus: StateFlow<String>
        private set

    private fun now(): Long = System.currentTimeMillis()

    lateinit var blocks: StateFlow<List<CCBlock>>
        private set
    lateinit var syncState: StateFlow<CCSyncState>
        private set
    lateinit var catchUpCaption: StateFlow<CCCatchUpCaption>
        private set

    lateinit var attaching: StateFlow<Boolean>
        private set
    lateinit var readFailure: StateFlow<CCTranscriptReadFailure?>
        private set
    lateinit var sourceMissing: StateFlow<Boolean>
        private set
    lateinit var historyRetryRequests: SharedFlow<Unit>
        private set
    lateinit var working: StateFlow<CCWorking?>
        private set
    lateinit var fatalError: StateFlow<String?>
        private set
    lateinit var transientError: StateFlow<String?>
        private set
    lateinit var pendingQuestion: StateFlow<CCFrame.ControlRequest?>
        private set
    lateinit var pendingTermPrompt: StateFlow<CCFrame.TermPrompt?>
        private set
    lateinit var activeAsk: StateFlow<CCAskRequest?>
        private set
    val taskListPanelCollapsed = MutableStateFlow(false)

    val subagentRosterExpanded = MutableStateFlow(false)
    lateinit var todoList: StateFlow<CCTodoList?>
        private set
    lateinit var subagentRoster: StateFlow<List<CCSubagentRosterAgent>>
        private set

    private fun streamSessionId() = ccNewSessionStreamId(sessionId, pendingRealSessionId)

    // Switches to the real session id once the adopt policy accepts the proof, then restarts sync.
    private fun maybeAdoptDraft(proof: CCNewSessionAdoptProof) {
        val real = pendingRealSessionId
        // The policy is told the id is canonical only when it is non-null and passes the check.
        // The null test after it lets `real` be used as non-null.
        if (!ccShouldAdoptNewSessionDraft(
                sessionId,
                real != null && isCanonicalSessionUuid(real),
                proof,
            ) || real == null
        ) return
        adoptSession(real)
        // The sequence restarts at zero for the adopted id before sync starts again.
        lastSeq = 0L
        startSync()
        armDegradedDeadline()
        AgentSessionAdoptedEvents.emit("claudecode", real, true)
    }
}
