package com.belmevo.app.ui.codex

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import com.belmevo.app.data.local.NewSessionConfigStore
import com.belmevo.app.data.model.CCAskRequest
import com.belmevo.app.data.model.CCEntry
import com.belmevo.app.data.model.CCFrame
import com.belmevo.app.data.model.CCTranscriptSlice
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ring.RingConversation
import com.belmevo.app.ui.cc.AgentDraftRestore
import com.belmevo.app.ui.chat.TranscriptCatchUpWindow
import com.belmevo.app.ui.components.EngineModelState
import com.belmevo.app.ui.components.EngineModelStore
import com.belmevo.app.util.L10n
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class CodexSessionViewModel(
  private val appContext: Context,
  private val api: QuanemexCloudAPI
) : ViewModel() {

  private companion object {
    /**
     * Companion-level, so one lock is shared by every instance.
     */
    val atomicCreatePreferencesLock = Any()
  }

  // Entries that stay attached to the committed range while the visible list is replaced.
  private class DetachedTail(var start: Int, val entries: MutableList<CCEntry>) {
    val end: Int
      get() = start + entries.size

    /**
     * Clamped to the tail size; start moves forward by the same amount so end stays put. Example:
     * start 10 with 5 entries, dropFirst(3) gives start 13 with 2 entries, end 15; dropFirst(8)
     * drops all 5, start 15.
     */
    fun dropFirst(count: Int) {
      val dropped = minOf(count, entries.size)
      entries.subList(0, dropped).clear()
      start += dropped
    }
  }

  private var canonicalCursorConfirmed = false
  private var committedStartIndex = 0
  private var detachedTail: DetachedTail? = null
  private var goalNoticeText: String? = null
  private var heldCommittedPaper: List<CodexBlock>? = null
  private var historyHoldLease = 0L
  private var interruptAccountId: String? = null
  private var lastKnownEntryCount: Int? = null
  private var remoteGapHeld = false
  private var replayingPaperFrames = false
  private var sourceDeviceId: String? = null
  private var total = 0

  val engineModels: EngineModelStore
  val newSessionConfig: NewSessionConfigStore
  val draftRestores: SharedFlow<String>
  val restoreRequests: SharedFlow<AgentDraftRestore>
  val deliveredDrafts: SharedFlow<String>
  val modelSettings: CodexSessionSettingsController
  val threadGoal: CodexThreadGoalController = CodexThreadGoalController(api) { showGoalNotice(it) }

  fun codexDraftServiceTier(): String? {
    val state: EngineModelState = engineModels.state("codex").value
    // Precedence: new-session setting, then configured tier, then current tier.
    return newSessionConfig.codexServiceTier() ?: state.configServiceTier ?: state.currentServiceTier
  }

  private val entries = mutableListOf<CCEntry>()

  private fun getCommittedEnd(): Int {
    // While a detached tail exists, its end defines the committed range, not the visible list.
    return detachedTail?.end ?: (committedStartIndex + entries.size)
  }

  var restoredCachedPaper by mutableStateOf(false)
    private set

  private val catchUpWindow: TranscriptCatchUpWindow
  private val heldPaperFrames = CodexHistoryFrameBuffer()
  private val gapReadHold = CodexGapReadHold()
  private val forwardStage: CodexForwardStage<CCEntry>

  private suspend fun holdForGapRead() {
    // Without a Job in the context no hold is taken or released.
    val job = coroutineContext[Job] ?: return
    gapReadHold.take(job, ::beginHistoryPublication)
  }

  private suspend fun releaseGapRead(failed: Boolean) {
    val job = coroutineContext[Job] ?: return
    val lease = gapReadHold.release(job)
    if (lease != null) {
      releaseHistoryPublication(lease, failed)
    }
  }

  private fun beginHistoryPublication(): Long {
    // Only the first nested hold snapshots the committed blocks; later holds just bump the lease,
    // so the snapshot reflects the state before any hold.
    if (heldCommittedPaper == null) {
      heldCommittedPaper = committedBlocks().toList()
      catchUpWindow.reset()
    }
    historyHoldLease += 1
    // The returned lease identifies the newest hold, letting release tell a stale holder from the
    // current one.
    return historyHoldLease
  }

  private fun confirmedForwardGap(): Boolean {
    // Uses the largest known total from the last count, the current total and any held frames; the
    // forward stage's end and target only count when it starts exactly at the committed end.
    return CodexTranscriptSyncPolicy.confirmedForwardGap(
      _sourceMissing.value,
      getCommittedEnd(),
      maxOf(lastKnownEntryCount ?: 0, total, heldPaperFrames.maxTranscriptTotal() ?: 0),
      forwardStage.endIndex.takeIf { forwardStage.fromIndex == getCommittedEnd() },
      forwardStage.target.takeIf { forwardStage.fromIndex == getCommittedEnd() }
    )
  }

  private fun releaseHistoryPublication(lease: Long, failed: Boolean) {
    // The gap check is only evaluated for failed reads.
    val confirmedForwardGap = failed && confirmedForwardGap()
    when (
      CodexHistoryHoldPolicy.release(
        lease,
        historyHoldLease,
        heldCommittedPaper != null,
        failed,
        confirmedForwardGap
      )
    ) {
      CodexHistoryHoldPolicy.Release.None -> Unit
      // Held frames are not drained here; they stay buffered while the snapshot is dropped and the
      // list rebuilt.
      CodexHistoryHoldPolicy.Release.KeepRemoteGap -> {
        remoteGapHeld = true
        heldCommittedPaper = null
        catchUpWindow.reset()
        rebuild()
      }
      CodexHistoryHoldPolicy.Release.Publish -> finishHistoryPublication()
    }
  }

  private val _sourceMissing = MutableStateFlow(false)
  val sourceMissing: StateFlow<Boolean> = _sourceMissing

  private fun notFoundIsMissing(slice: CCTranscriptSlice): Boolean {
    return CodexTranscriptSyncPolicy.notFoundIsMissing(
      slice.notFound,
      entries.size,
      total,
      lastKnownEntryCount,
      committedStartIndex
    )
  }

  private fun markSourceMissing() {
    _sourceMissing.value = true
    // A missing source invalidates the cursor until it is confirmed again.
    canonicalCursorConfirmed = false
    historyOpen = CodexHistoryOpenPolicy.recordSourceMissing(historyOpen)
    publishHistoryOpenStatus()
    refreshOlderPageStatus()
  }

  private fun clearSourceMissing() {
    // Repeat calls are no-ops; the status is cleared only if it still shows the missing-source
    // message.
    if (!_sourceMissing.value) return
    _sourceMissing.value = false
    historyOpen = historyOpen.copy(bannerExpired = false)
    if (_transcriptStatus.value == L10n.codexTranscriptSourceMissing) {
      _transcriptStatus.value = null
    }
    refreshOlderPageStatus()
  }

  private fun finishHistoryPublication() {
    remoteGapHeld = false
    // Set during replay so handleFrame can tell replayed frames from live ones; finally clears it
    // even if a frame throws.
    replayingPaperFrames = true
    try {
      heldPaperFrames.drain(::handleFrame)
    } finally {
      replayingPaperFrames = false
    }
    // Cleared only after draining, so replayed frames still see the held snapshot, and the list is
    // rebuilt once.
    heldCommittedPaper = null
    catchUpWindow.reset()
    rebuild()
  }

  val hasOlder: StateFlow<Boolean>
  val loadingOlder: StateFlow<Boolean>
  val olderPageFailed: StateFlow<Boolean>
  val shouldShowWorking: StateFlow<Boolean>

  private val _observation = MutableStateFlow(CodexObservationLifecycle())
  val observation: StateFlow<CodexObservationLifecycle> = _observation
  private val interruptStoreGeneration = CodexInterruptStore.generation
  private val interruptPreferences: SharedPreferences by lazy {
    CodexInterruptStore.preferences(appContext)
  }
  private val deliveryMeta: CodexDeliveryMetaStore by lazy {
    CodexDeliveryMetaStore.of(appContext.getSharedPreferences("codex_delivery_meta", Context.MODE_PRIVATE))
  }

  private fun interruptStorageKey(): String? {
    val accountId = interruptAccountId ?: return null
    // A missing device leaves an empty middle segment, e.g. "a1::s9".
    return "$accountId:${sourceDeviceId ?: ""}:$sessionId"
  }

  private fun publishObservation(state: CodexObservationLifecycle): Boolean {
    // Refuses to publish, leaving state untouched, once the store generation seen at construction
    // has changed or another account is signed in.
    if (interruptStoreGeneration != CodexInterruptStore.generation) return false
    val accountId = interruptAccountId
    if (accountId != null && accountId != api.currentUserIdForStorage()) return false
    // Compared before overwriting so only changed parts are written to storage.
    val interruptUnchanged = _observation.value.interrupt == state.interrupt
    val continuationUnchanged = _observation.value.continuation == state.continuation
    _observation.value = state
    _interruptPending.value = state.interrupt?.pending == true && state.running
    // Continue is offered only when no turn submission is pending.
    _turnWasInterrupted.value = state.showsContinue && !hasPendingTurnSubmission()
    val interrupt = state.interrupt
    var persisted = true
    if (!interruptUnchanged) {
      val key = interruptStorageKey()
      if (key != null && interrupt != null) {
        // commit writes synchronously; any exception reports the write as failed.
        persisted = runCatching {
          interruptPreferences.edit()
            .putString(
              key,
              JSONObject()
                .put("requestId", interrupt.requestId)
                .put("expectedTurnId", interrupt.expectedTurnId)
                .put("ownerId", interrupt.ownerId)
                .put("state", interrupt.state)
                .put("error", interrupt.error)
                .toString()
            )
            .commit()
        }.getOrDefault(false)
      }
    }
    if (!continuationUnchanged) {
      // persistContinuation runs first so it is attempted even when the interrupt write failed.
      persisted = persistContinuation(state.continuation) && persisted
    }
    recoverContinuation()
    if (state.snapshot != null && !state.running) {
      setActivity(null)
    }
    rebuild()
    scheduleInterruptRecovery()
    return persisted
  }

  private fun restoreInterrupt() {
    val key = interruptStorageKey() ?: return
    val stored = runCatching {
      // runCatching is inline, so this return leaves restoreInterrupt when nothing is stored;
      // malformed JSON yields null and also returns.
      val raw = interruptPreferences.getString(key, null) ?: return
      JSONObject(raw)
    }.getOrNull() ?: return
    val storedState = stored.optString("state")
    val current = _observation.value
    val requestId = stored.optString("requestId")
    val expectedTurnId = stored.optString("expectedTurnId")
    // optString gives "" for an absent key and "null" for a JSON null; both count as no value.
    val ownerId = stored.optString("ownerId").takeUnless { it.isBlank() || it == "null" }
    // A request that was still being sent or confirmed is restored as unconfirmed.
    val restoredState = if (storedState in setOf("requesting", "confirming")) "unconfirmed" else storedState
    val error = stored.optString("error").takeUnless { it.isBlank() || it == "null" }
    publishObservation(
      current.copy(
        interrupt = CodexInterruptIntent(requestId, expectedTurnId, ownerId, restoredState, error)
      )
    )
  }

  private val _interruptPending = MutableStateFlow(false)
  val interruptPending: StateFlow<Boolean> = _interruptPending
  private val _turnWasInterrupted = MutableStateFlow(false)
  val turnWasInterrupted: StateFlow<Boolean> = _turnWasInterrupted
  val blocks: StateFlow<List<CodexBlock>>
  val contextQuestion: StateFlow<CodexBlock?>
  val syncState: StateFlow<CodexSyncState>
  val attaching: StateFlow<Boolean>
  val paperRefreshState: StateFlow<CodexManualRefreshState>
  val activity: StateFlow<CodexActivityState?>
  val canSteerLive: StateFlow<Boolean>
  val queue: StateFlow<List<CodexQueuedMessage>>
  val fatalError: StateFlow<String?>
  private val _transientError = MutableStateFlow<String?>(null)
  val transientError: StateFlow<String?> = _transientError
  private val _goalNoticeActive = MutableStateFlow(false)
  val goalNoticeActive: StateFlow<Boolean> = _goalNoticeActive

  private fun showGoalNotice(text: String) {
    goalNoticeText = text
    _goalNoticeActive.value = true
    _transientError.value = text
  }

  fun dismissGoalNotice() {
    if (_goalNoticeActive.value) _transientError.value = null
  }

  val accountAdmissionNotice: StateFlow<String?>
  val authExpired: StateFlow<Boolean>
  val externalOpenNotice: StateFlow<String?>
  internal val controls: StateFlow<CodexControlState>
  internal val questionDrafts: StateFlow<Map<String, CodexQuestionDraft>>
  val pendingTermPrompt: StateFlow<CCFrame.TermPrompt?>
  val activeAsk: StateFlow<CCAskRequest?>
  private val _transcriptStatus = MutableStateFlow<String?>(null)
  val transcriptStatus: StateFlow<String?> = _transcriptStatus
  val quotedText: StateFlow<String?>
  private val _currentSessionId = MutableStateFlow<String?>(null)
  val currentSessionId: StateFlow<String?> = _currentSessionId
  val isWorking: StateFlow<Boolean>

  /**
   * Every assignment republishes the id and reopens the thread goal, even when unchanged.
   */
  private var sessionId: String? = null
    set(value) {
      field = value
      _currentSessionId.value = value
      threadGoal.open(value)
    }

  fun ringConversation(key: String): RingConversation {
    val deviceId = sourceDeviceId
      ?: api.workDevices.context("codex")?.workDeviceId
      ?: ""
    return RingConversation("codex", key, deviceId)
  }

  private val atomicCreatePrefs: SharedPreferences by lazy {
    appContext.getSharedPreferences("codex_atomic_create", Context.MODE_PRIVATE)
  }

  private var historyOpen: CodexHistoryOpenState
}
