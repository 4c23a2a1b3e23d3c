package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import com.belmevo.app.ui.chat.ManagedAgentPaperRecord
import java.util.concurrent.CancellationException
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class DshStore : DefaultLifecycleObserver {
  private var projection: DshProjection? = null
  private var readingSaveJob: Job? = null
  private val accounts: AccountSubscriptionStore
  private val scope: CoroutineScope
  private val mutable: MutableStateFlow<DshState>
  val state: StateFlow<DshState>
  private var account: SubscriptionAccount
  private val readingPositions: DshReadPositions
  private val inFlight = mutableSetOf<String>()

  private suspend fun reconcileSends() {
    restoreJournal()
    val unresolved = state.value.receipts.filter { DshRecoveryPolicy.needsReconciliation(it.value) }.keys
    for (id in unresolved) {
      if (id in inFlight) continue // does not ask while original is in flight
      // Owner is taken before the query suspends, so a hand-back or journal removal targets the
      // account that asked, even if the account changes meanwhile.
      val owner = identity().account
      val reply = rpc("operation", JSONObject().put("operationId", id))
      val raw = reply.optString("state")
      val status = raw.ifBlank { null }
      when (ManagedAgentJournalPolicy.outcome("send", true, status, id in inFlight)) {
        ManagedAgentJournalOutcome.HAND_BACK -> {
          val blocks = state.value.submissions.firstOrNull { it.optString("operationId") == id }?.optJSONArray("blocks")?.objects()
          // Without the submitted blocks nothing can be handed back, so the receipt is dropped and
          // its journal entry removed.
          if (blocks != null) handBack(id, blocks, owner) else {
            projection?.forgetReceipt(id)
            mutable.update { s -> s.copy(receipts = s.receipts - id, queuedOperationIds = s.queuedOperationIds - id) }
            removeJournal(id, owner)
          }
        }
        else -> {
          // Only states listed by the recovery policy are recorded; "completed" and "rejected" are
          // final and also clear the journal entry.
          if (raw in DshRecoveryPolicy.states) recordReceipt(id, raw!!)
          if (raw in setOf("completed", "rejected")) removeJournal(id)
        }
      }
    }
  }

  private suspend fun retireSettledReceipts() {
    val ticket = identity()
    for (id in state.value.receipts.filterValues { it in setOf("completed", "rejected") }.keys) {
      // Stops if the identity taken at the start is no longer current, so one account's journal is
      // never cleared under another.
      if (!current(ticket)) throw CancellationException()
      removeJournal(id, ticket.account)
    }
  }

  internal fun readingPosition(target: DshPaperScope): DshReadPosition? =
    if (account.userId == target.account && account == accounts.state.value.account) readingPositions.load(target) else null

  internal fun retainReading(target: DshPaperScope, position: DshReadPosition) {
    if (account.userId != target.account || account != accounts.state.value.account) return
    // An unchanged position neither saves nor restarts the pending paper save.
    if (readingPositions.load(target) == position) return
    readingPositions.save(target, position)
    // Debounce: each new position cancels the pending save, so rapid changes write the paper once,
    // 250 ms after the last one.
    readingSaveJob?.cancel()
    readingSaveJob = scope.launch {
      delay(250)
      // Rechecked after the delay because the session or account may have changed while waiting.
      if (currentPaperScope() == target && account == accounts.state.value.account) savePaper()
    }
  }

  private fun currentPaperScope(): DshPaperScope? {
    val s = state.value
    val userId = account.userId ?: return null
    if (listOf(s.deviceId, s.ownerEpoch, s.sessionId).any(String::isBlank)) return null
    return DshPaperScope(userId, s.deviceId, s.ownerEpoch, s.sessionId)
  }

  private fun savePaper() {
    val s = state.value
    val userId = account.userId ?: return
    // A draft alone is enough to keep a paper when no session exists yet.
    if (s.deviceId.isBlank() || (s.sessionId.isBlank() && s.draft.isBlank())) return
    val document = JSONObject()
      .put("sessionId", s.sessionId).put("ownerEpoch", s.ownerEpoch)
      .put("events", JSONArray(s.events)).put("submissions", JSONArray(s.submissions))
      .put("receipts", JSONObject(s.receipts as Map<*, *>))
      .put("configuration", s.configuration).put("draft", s.draft)
      .put("attachments", JSONArray(s.attachments))
    currentPaperScope()?.let { scope -> readingPositions.load(scope)?.let { document.put("reading", it.toJson()) } }
    // Stale or incomplete papers get no history entry.
    val key = if (s.paperStale || s.sessionId.isBlank() || s.ownerEpoch.isBlank()) {
      null
    } else historyKey(s.deviceId, s.ownerEpoch, s.sessionId)
    // The state snapshot is taken before launch; the mutex serialises the load-modify-save of the
    // stored books.
    scope.launch(Dispatchers.IO) {
      preferenceMutex.withLock {
        val books = historyBooks.load(userId).toMutableMap()
        if (key != null) books[key] = ManagedAgentPaperRecord(history(s), s.ownerEpoch, document.toString())
        historyBooks.save(userId, books)
        if (currentPaperScope() != null || s.sessionId.isBlank()) paperBooks.save(userId, s.deviceId, document)
      }
    }
  }

  private fun historyKey(device: String, ownerEpoch: String, session: String): String =
    ManagedAgentPaperArchive.key(device, ownerEpoch, session)

}
