/*
 * Shows the user a hint about the session focused on their linked computer, and runs the
 * confirm-and-open flow for it. On foreground it asks the cloud API which session has focus,
 * filters it through policy, dismissals and the visible selection, looks it up in the source
 * catalog, and queues a hint. The UI then calls beginConfirm, startSwitch to get the target to
 * open, and finishSwitch with the result. The queue, the confirm state, the dismissed ids and the
 * last owner are shared by all of these, and onBackground resets them.
 */
package com.belmevo.app.ui.computerfocus

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.service.PushSessionPolicy
import com.belmevo.app.service.PushVisibilityReporter
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

@HiltViewModel
class ComputerFocusHintViewModel @Inject constructor(
  private val api: QuanemexCloudAPI,
  private val accounts: AccountSubscriptionStore,
  private val workDevices: AgentWorkDeviceStore,
  private val visibility: PushVisibilityReporter,
) : ViewModel() {
  private val mutable = MutableStateFlow(ComputerFocusHintQueue())
  internal val queue: StateFlow<ComputerFocusHintQueue> = mutable.asStateFlow()
  private val confirmState = MutableStateFlow<ComputerFocusConfirm?>(null)
  val confirm: StateFlow<ComputerFocusConfirm?> = confirmState.asStateFlow()
  /**
   * Emits only when the computer id changes, starting from the store's current value.
   */
  val computerId: StateFlow<String?> = workDevices.state
    .map { it.computerId }
    .distinctUntilChanged()
    .stateIn(viewModelScope, SharingStarted.Eagerly, workDevices.state.value.computerId)

  private var job: Job? = null
  /**
   * Holds hint ids the user dismissed or opened; it lives only in memory and is cleared only when
   * the owner changes.
   */
  private val dismissed = mutableSetOf<String>()
  private var lastOwner: SubscriptionAccount? = null
  /**
   * Time the last request started; shouldAsk gets it only for the same owner, so a new owner is
   * asked without the previous owner's time.
   */
  private var lastAskedAt: Long? = null

  init {
    // Drop the shown hint once its session becomes the visible selection.
    viewModelScope.launch {
      visibility.selectionChanges.collect { target -> mutable.value.current?.takeIf { it.target == target }?.let { advance(it.id) } }
    }
  }

  internal fun matchesOwner(owner: SubscriptionAccount): Boolean = lastOwner == owner

  fun onForeground() {
    val owner = accounts.state.value.account
    val user = owner.userId?.takeIf { it.isNotBlank() } ?: return
    val computer = workDevices.state.value.computerId ?: return
    if (lastOwner != owner) {
      dismissed.clear()
      mutable.value = ComputerFocusHintQueue()
    }
    // The owner reset above still runs while a request is in flight, so a stale queue is cleared
    // even though no new request starts.
    if (job?.isActive == true) return
    if (!ComputerFocusHintPolicy.shouldAsk(lastAskedAt.takeIf { lastOwner == owner }, System.currentTimeMillis())) return
    lastAskedAt = System.currentTimeMillis()
    lastOwner = owner
    job = viewModelScope.launch {
      val item = try {
        resolve(owner, user, computer)
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
      // Stops here if onBackground cancelled the job during the network calls.
      ensureActive()
      // The account, computer, dismissals and visible selection may all have changed while resolve
      // ran, so each is checked again before queuing.
      if (item != null && accounts.state.value.account == owner && workDevices.state.value.computerId == computer &&
        item.id !in dismissed && visibility.getCurrentSelection() != item.target) mutable.value = mutable.value.enqueue(item)
    }
  }

  fun onBackground() {
    // A request cut off by backgrounding never produced a hint, so its time is dropped and the
    // next foreground may ask again at once.
    if (job?.isActive == true) lastAskedAt = null
    job?.cancel()
    job = null
    confirmState.value = null
    mutable.value = ComputerFocusHintQueue()
  }

  /**
   * Every action goes through this, so a stale id, or a hint left from another owner or computer,
   * is ignored.
   */
  private fun currentHint(id: String) = mutable.value.current?.takeIf {
    it.id == id && lastOwner == accounts.state.value.account &&
      it.target.sourceDeviceId == workDevices.state.value.computerId
  }

  fun advance(id: String, dismissedByUser: Boolean = false) {
    val item = currentHint(id) ?: return
    if (dismissedByUser) dismissed += item.id
    var next = mutable.value.advance(item.id)
    // Skip hints whose session is already the visible selection.
    while (next.current?.takeIf { it.target == visibility.getCurrentSelection() } != null) next = next.advance(next.current!!.id)
    if (confirmState.value?.id == item.id) confirmState.value = null
    mutable.value = next
  }

  fun beginConfirm(id: String) {
    if (currentHint(id) != null) confirmState.value = ComputerFocusConfirm(id)
  }

  fun cancelConfirm(id: String) {
    val current = confirmState.value ?: return
    if (current.id == id && current.phase != ComputerFocusConfirm.Phase.SWITCHING) confirmState.value = null
  }

  fun startSwitch(id: String): PushSessionPolicy.Target? {
    val item = currentHint(id) ?: return null
    // A switch needs an earlier beginConfirm for this id; a second call while SWITCHING returns
    // null, so only one open is attempted.
    if (confirmState.value?.id != id || confirmState.value?.phase == ComputerFocusConfirm.Phase.SWITCHING) return null
    confirmState.value = ComputerFocusConfirm(id, ComputerFocusConfirm.Phase.SWITCHING)
    return item.target
  }

  /**
   * On success the id is also dismissed and the whole queue is emptied. On failure it returns true
   * only if the confirm belonged to this id, and moves that confirm to FAILED.
   */
  fun finishSwitch(id: String, opened: Boolean): Boolean {
    if (opened) {
      dismissed += id
      if (confirmState.value?.id == id) confirmState.value = null
      if (mutable.value.current?.id == id) mutable.value = ComputerFocusHintQueue()
      return true
    }
    return (confirmState.value?.id == id).also {
      if (it) confirmState.value = ComputerFocusConfirm(id, ComputerFocusConfirm.Phase.FAILED)
    }
  }

  /**
   * Returns null at any failed step: no focus, a policy rejection, an unknown engine, or not
   * exactly one catalog row for this session and computer. With singleOrNull, duplicate rows count
   * as a miss. A blank row title falls back to the engine title. A missing or duplicated cc entry
   * gives null status and flags.
   */
  private suspend fun resolve(owner: SubscriptionAccount, user: String, computer: String): ComputerFocusHint? {
    val raw = api.computerFocus(computer, owner) ?: return null
    if (!ComputerFocusHintPolicy.accepts(raw, computer, visibility.getCurrentSelection(), dismissed)) return null
    val source = ComputerFocusHintPolicy.source(raw.engine) ?: return null
    val catalog = api.sourceAgentCatalog(source, computer, account = owner)
    val row = catalog.rows.singleOrNull { it.id == raw.sessionId && it.sourceDeviceId == computer } ?: return null
    return ComputerFocusHint(
      ComputerFocusHintPolicy.key(raw),
      PushSessionPolicy.Target(source, raw.sessionId, user, computer),
      ComputerFocusHintPolicy.engineTitle(source),
      row.title.trim().ifEmpty { ComputerFocusHintPolicy.engineTitle(source) },
      workDevices.state.value.computerName,
      raw.idleSeconds,
      ComputerFocusHintPolicy.attention(source, catalog.cc.singleOrNull { it.key == raw.sessionId && it.sourceDeviceId == computer }?.status, catalog.cc.singleOrNull { it.key == raw.sessionId && it.sourceDeviceId == computer }?.activeFlags),
    )
  }
}
