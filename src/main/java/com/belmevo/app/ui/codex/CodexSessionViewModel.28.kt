package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// This file holds one part of CodexSessionViewModel: the code that resumes
// and persists pending sends and atomic-create state, and restores delivery
// status after the view model comes back to the foreground. The rest of the
// class lives in other files.
//
// Members used here that are declared elsewhere in the class:
//   private fun getDeliveryMeta(): CodexDeliveryMetaStore
//   private fun publishObservation(state: CodexObservationLifecycle): Boolean
//   private fun getAtomicCreatePrefs(): SharedPreferences
//   private fun atomicCreateSnapshot(expectedIntentId: String): AtomicCreateSnapshot?
//   fun now(): Long
//   fun startSync()
//   fun recoverLoadedMedia()
//   suspend fun reconcile(...): Boolean
//   suspend fun recoverHistoryKeyIfPending(target: String)
//   private fun noteHistoryRecoverySignal()
//   private fun startHistorySignals()
//   private fun ownsNewAttempt(bubbleId: String): Boolean
//   fun resumeWaitingSends()
//   private fun startSendIntentRecovery(bubbleId: String, intentId: String, forceRestart: Boolean = ...)
//   fun startAtomicCreateRecovery()
//   private suspend fun recoverPendingControl()
//   private class AtomicCreateSnapshot
//   private class PendingBubble
class CodexSessionViewModel(
  val api: QuanemexCloudAPI,
  private val e2ePendingSendStore: E2EPendingSendStore,
  private val modelSettings: CodexSessionSettingsController,
  val engine: String,
  private val accessoryAdapter: CodexAccessoryAdapter,
) : ViewModel() {
  /**
   * The lock lives in the companion object, so every instance of this view model shares it, and
   * each read-check-write of the atomic-create preferences runs as one step.
   */
  private companion object {
    val atomicCreatePreferencesLock = Any()
  }

  private var atomicCreateInFlight = false
  private var streamJob: Job? = null
  val createIntentIds = mutableMapOf<String, String>()
  val sendIntentIds = mutableMapOf<String, String>()
  private val sendIntentRecoveryJobs = mutableMapOf<String, Job>()
  private val restoredCreateBubbleIds = mutableSetOf<String>()
  var reconcileRetry: Job? = null
  val _observation = MutableStateFlow<CodexObservationLifecycle>(
    CodexObservationLifecycle.ReadOnly(null)
  )
  private var observationAttached = false

  var sessionId: String = ""

  /**
   * Observation is marked attached before the disconnected state is published. An empty session id
   * stops after the shared setup, and "new" only resumes the atomic create, with no sync or
   * reconcile.
   */
  fun onForeground() {
    resumeWaitingSends()
    recoverLoadedMedia()
    modelSettings.refresh()
    observationAttached = true
    publishObservation(_observation.value.disconnected())
    accessoryAdapter.start()
    if (sessionId.isEmpty()) return
    if (sessionId == "new") {
      startAtomicCreateRecovery()
      return
    }
    resumePendingIntentReconciliation()
    streamJob?.cancel()
    startSync()
    startHistorySignals()
    reconcileRetry?.cancel()
    reconcileRetry = null
    noteHistoryRecoverySignal()
    // The recovery coroutine works on the session that was current when it started.
    val target = sessionId
    viewModelScope.launch {
      recoverHistoryKeyIfPending(target)
      // A failing reconcile is caught so that recoverPendingControl still runs after it.
      runCatching { reconcile() }
      recoverPendingControl()
    }
  }

  private fun resumePendingIntentReconciliation() {
    // Only bubbles without a running recovery job get one, so coming back to the foreground twice
    // does not start duplicate jobs.
    sendIntentIds.forEach { (bubbleId, intentId) ->
      if (sendIntentRecoveryJobs[bubbleId] == null) {
        startSendIntentRecovery(bubbleId, intentId, forceRestart = false)
      }
    }
  }

  private fun persistDeliveryStatus(bubbleId: String, status: CodexDeliveryStatus): Boolean {
    // This turns the enum name into the stored form, e.g. Delivered becomes "delivered". These are
    // the strings restoredDeliveryStatus matches on.
    val state = status.state.name.replaceFirstChar(Char::lowercase)
    val intentId = sendIntentIds[bubbleId] ?: createIntentIds[bubbleId]
    // Whether a persisted copy of this bubble was found, and whether every write to it succeeded.
    var found: Boolean
    var saved: Boolean
    if (intentId != null) {
      val userId = api.currentUserIdForStorage()
      saved = userId != null &&
        e2ePendingSendStore.updateDeliveryState(userId, engine, intentId, state, status.checkAgainAvailable)
      found = true
    } else {
      found = false
      saved = true
    }
    // The atomic-create preferences are written only while they hold this same bubble. Otherwise
    // they are left alone and no extra intent is found.
    val atomicIntentId = synchronized(atomicCreatePreferencesLock) {
      if (getAtomicCreatePrefs().getString("bubbleId", null) != bubbleId) return@synchronized null
      saved = getAtomicCreatePrefs().edit()
        .putString("deliveryState", state)
        .putBoolean("checkAgainAvailable", status.checkAgainAvailable)
        .commit() && saved
      found = true
      getAtomicCreatePrefs().getString("intentId", null)
    }
    // The atomic create may be stored under an intent that is not tracked in the maps.
    if (atomicIntentId != null && atomicIntentId != sendIntentIds[bubbleId] &&
      atomicIntentId != createIntentIds[bubbleId]
    ) {
      api.currentUserIdForStorage()?.let { userId ->
        e2ePendingSendStore.updateDeliveryState(userId, engine, atomicIntentId, state, status.checkAgainAvailable)
      }
    }
    // True when nothing persisted refers to this bubble, or when every counted write succeeded.
    return !found || saved
  }

  private val pending = mutableListOf<PendingBubble>()

  private fun persistPendingSend(
    intentId: String, bubbleId: String, targetSessionId: String, targetCwd: String,
    text: String, deliveryStatus: CodexDeliveryStatus = CodexDeliveryStatus.confirming,
  ): Boolean {
    val userId = api.currentUserIdForStorage() ?: return false
    val enqueue = e2ePendingSendStore.enqueue(userId, engine, E2EPendingSendStore.Record(
      id = intentId,
      blockId = bubbleId,
      sessionId = targetSessionId,
      cwd = targetCwd,
      text = text,
      createdAt = now(),
      deliveryState = deliveryStatus.state.name.replaceFirstChar(Char::lowercase),
      checkAgainAvailable = deliveryStatus.checkAgainAvailable,
      canonicalEntryFloor = pending.firstOrNull { it.id == bubbleId }?.canonicalEntryFloor,
    ))
    // Any enqueue result other than Stored fails here before any state is written or any other
    // intent is removed.
    if (enqueue != E2EPendingSendStore.EnqueueResult.Stored) return false
    val stored = e2ePendingSendStore.updateDeliveryState(
      userId, engine, intentId,
      deliveryStatus.state.name.replaceFirstChar(Char::lowercase),
      deliveryStatus.checkAgainAvailable,
    )
    // Drop any other intents persisted for the same bubble.
    if (stored) removePersistedPendingSends(bubbleId, exceptIntentId = intentId)
    return stored
  }

  fun removePersistedPendingSend(bubbleId: String) {
    removePersistedPendingSends(bubbleId, exceptIntentId = null)
  }

  private fun removePersistedIntent(intentId: String) {
    val userId = api.currentUserIdForStorage() ?: return
    e2ePendingSendStore.remove(userId, engine, intentId)
  }

  private fun removePersistedPendingSends(bubbleId: String, exceptIntentId: String?) {
    val userId = api.currentUserIdForStorage() ?: return
    e2ePendingSendStore.records(userId, engine)
      .filter { it.blockId == bubbleId && it.id != exceptIntentId }
      .forEach { e2ePendingSendStore.remove(userId, engine, it.id) }
  }

  private fun restoredDeliveryStatus(
    state: String?, checkAgainAvailable: Boolean, bubbleId: String,
  ): CodexDeliveryStatus = when (state) {
    "delivered" -> CodexDeliveryStatus.delivered
    "unconfirmed" -> CodexDeliveryStatus.unconfirmed(checkAgainAvailable)
    "waitingForConnection" -> CodexDeliveryStatus.waitingForConnection.copy(
      handOffUnknown = api.currentUserIdForStorage()
        ?.let { getDeliveryMeta().get(it, bubbleId).handOffUnknown } ?: true)
    "failedRetryable", "cloudQueued" -> CodexDeliveryStatus.failedRetryable
    else -> CodexDeliveryStatus.confirming
  }

  // A confirming new-session attempt becomes a retry card once the confirm
  // policy says it has waited long enough since it was dispatched (or created).
  private fun restoredNewAttemptStatus(
    targetSessionId: String, status: CodexDeliveryStatus, createdAt: Long, bubbleId: String,
  ): CodexDeliveryStatus {
    if (targetSessionId == "new" && status.state == CodexDeliveryState.Confirming) {
      val progress = api.currentUserIdForStorage()
        ?.let { getDeliveryMeta().get(it, bubbleId) }
      // The wait is measured from dispatch when a dispatch time is known, and from record creation
      // otherwise.
      val ownershipStartedAt = progress?.dispatchedAtMs ?: createdAt
      if (CodexDeliveryConfirmPolicy.shouldPaintRetryCard(ownershipStartedAt, now(), false)) {
        return CodexDeliveryStatus.unconfirmed(checkAgainAvailable = true)
      }
    }
    return status
  }

  private fun restorePendingSends(targetSessionId: String, targetCwd: String) {
    val userId = api.currentUserIdForStorage() ?: return
    val atomicIntentId = getAtomicCreatePrefs().getString("intentId", null)
    val restored = e2ePendingSendStore.records(userId, engine)
    for (record in restored) {
      // The intent held in the atomic-create preferences is skipped here, and so are records for
      // other sessions or working directories.
      if (record.id == atomicIntentId ||
        record.sessionId != targetSessionId || record.cwd != targetCwd
      ) continue
      val id = record.id
      val bubbleId = record.blockId
      val text = record.text
      // Records missing an id, bubble or text are skipped.
      if (id.isEmpty() || bubbleId.isEmpty() || text.isEmpty()) continue
      if (targetSessionId == "new" && !ownsNewAttempt(bubbleId)) continue
      val deliveryStatus = restoredNewAttemptStatus(
        targetSessionId,
        restoredDeliveryStatus(record.deliveryState, record.checkAgainAvailable, bubbleId),
        record.createdAt, bubbleId,
      )
      // A bubble already in the list is not added again, but its intent tracking below is still
      // set up.
      if (pending.none { it.id == bubbleId }) {
        pending.add(PendingBubble(
          bubbleId, text, deliveryStatus, canonicalEntryFloor = record.canonicalEntryFloor,
          failureReason = getDeliveryMeta().get(userId, bubbleId).failureReason,
          createdAt = record.createdAt,
        ))
      }
      if (targetSessionId == "new") {
        restoredCreateBubbleIds.add(bubbleId)
        // A restored new-session attempt that does not allow a retry marks a create as in flight.
        if (!deliveryStatus.allowsRetry) atomicCreateInFlight = true
      }
      // Waiting intents are only recorded here and are picked up by resumeWaitingSends after the
      // loop. Confirming intents, and unconfirmed ones that offer check-again, get a recovery job.
      // Failed, delivered and other unconfirmed intents are left idle.
      if (deliveryStatus.isWaitingForConnection) {
        if (targetSessionId == "new") createIntentIds[bubbleId] = id
        else sendIntentIds[bubbleId] = id
      } else if (
        deliveryStatus.state !in setOf(
          CodexDeliveryState.FailedRetryable, CodexDeliveryState.Delivered,
        ) && (
          deliveryStatus.state != CodexDeliveryState.Unconfirmed ||
            deliveryStatus.checkAgainAvailable
        )
      ) {
        sendIntentIds[bubbleId] = id
        startSendIntentRecovery(bubbleId, id)
      }
    }
    resumeWaitingSends()
  }

  fun persistPendingAtomicCreate(
    intentId: String, bubbleId: String, cwd: String, text: String,
  ): Boolean {
    // The flag is set before persisting. If persisting fails, it is recomputed from whether any
    // create is stored.
    atomicCreateInFlight = true
    val persisted = synchronized(atomicCreatePreferencesLock) {
      val existing = getAtomicCreatePrefs().getString("intentId", null)
      // A different stored intent blocks this one. Storing the same intent again overwrites it and
      // resets createdAt.
      if (existing != null && existing != intentId) return@synchronized false
      getAtomicCreatePrefs().edit()
      .putString("intentId", intentId)
      .putString("bubbleId", bubbleId)
      .putString("cwd", cwd)
      .putString("text", text)
      .putLong("createdAt", now())
      .putString("deliveryState", "confirming")
      .putBoolean("checkAgainAvailable", false)
      .commit()
    }
    if (!persisted) {
      atomicCreateInFlight = getAtomicCreatePrefs().contains("intentId")
      return false
    }
    if (!persistPendingSend(
        intentId, bubbleId, targetSessionId = "new", targetCwd = cwd,
        text = text, deliveryStatus = CodexDeliveryStatus.confirming)) {
      // Both copies are rolled back when the pending-send record cannot be stored, so the
      // preferences never point at an intent missing from the store.
      removePersistedIntent(intentId)
      clearPendingAtomicCreate(intentId)
      return false
    }
    removePersistedPendingSends(bubbleId, exceptIntentId = intentId)
    return true
  }

  fun archivePendingAtomicCreate(
    status: CodexDeliveryStatus, expectedIntentId: String,
  ): Boolean {
    val snapshot = atomicCreateSnapshot(expectedIntentId) ?: return false
    val archived = persistPendingSend(
      intentId = snapshot.intentId, bubbleId = snapshot.bubbleId,
      targetSessionId = "new", targetCwd = snapshot.cwd,
      text = snapshot.text, deliveryStatus = status,
    )
    // The preferences are cleared only after the archive succeeds, so a failed archive leaves the
    // create recoverable.
    if (!archived) return false
    clearPendingAtomicCreate(snapshot.intentId)
    return true
  }

  fun clearPendingAtomicCreate(expectedIntentId: String): Boolean {
    val cleared = synchronized(atomicCreatePreferencesLock) {
      // A caller holding an older intent id cannot wipe a newer create.
      if (getAtomicCreatePrefs().getString("intentId", null) != expectedIntentId)
      return@synchronized false
      getAtomicCreatePrefs().edit()
      .remove("intentId")
      .remove("bubbleId")
      .remove("cwd")
      .remove("text")
      .remove("createdAt")
      .remove("deliveryState")
      .remove("checkAgainAvailable")
      .commit()
    }
    // The in-flight flag drops only when the preferences were actually cleared.
    if (cleared) atomicCreateInFlight = false
    return cleared
  }

}
