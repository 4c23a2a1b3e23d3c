package com.belmevo.app.ui.pi

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.kimi.KimiDraft
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.kimi.KimiDraftVault
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
  private val accounts: AccountSubscriptionStore,
  private val devices: AgentWorkDeviceStore,
  private val display: AgentDisplayMode,
  private val disk: PiPaperDisk,
  private val drafts: KimiDraftVault<JSONObject>,
) : DefaultLifecycleObserver {
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
  private lateinit var account: SubscriptionAccount
  private val mutable = MutableStateFlow(PiState())
  val state: StateFlow<PiState> = mutable
  private var ownerEpoch = ""
  private var generation = 0L
  private var pendingRef: PiSessionRef? = null
  private var pendingSetup: Pair<String, String>? = null
  private var earlierRead: Job? = null
  @Volatile private var restoreLastSession = false
  private var watch: Job? = null
  private var recovery: Job? = null
  private var draftToken = "${SystemClock.elapsedRealtimeNanos()}"

  fun loadEarlier(retry: Boolean) {
    val current = mutable.value
    val ref = current.ref ?: return
    val cursor = current.earlier.cursor ?: return
    // Operator precedence reads this as `!canLoadEarlier || (failed && !retry)`, so after a
    // failure only an explicit retry loads again.
    if (!current.canLoadEarlier || current.earlier.failed && !retry) return
    val existing = earlierRead
    // Only one earlier-page read runs at a time; extra calls while it runs are dropped.
    if (existing != null && existing.isActive) return
    // Captured before the request so a reply arriving after `clear` or a session switch can be
    // told apart and dropped.
    val expectedScope = controlScope
    earlierRead = scope.launch {
      mutable.update { it.copy(earlierLoading = true) }
      try {
        val result = rpc("file_history", JSONObject().put("beforeEntryId", cursor), ref) as JSONObject
        // The page is applied only if the generation, session and cursor all still match what was
        // requested.
        if (expectedScope != controlScope ||
          mutable.value.earlier.ref != ref || mutable.value.earlier.cursor != cursor) return@launch
        val page = PiEarlierPage.parse(result, cursor, ref.sessionId)
          ?: error("pi_history_unavailable")
        mutable.update { it.copy(earlier = it.earlier.onPage(page)) }
        savePaper()
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        if (expectedScope == controlScope && mutable.value.earlier.ref == ref) {
          mutable.update { it.copy(earlier = it.earlier.copy(failed = true)) }
        }
      } finally {
        // Runs on success, failure and cancellation, so the loading flag never stays set.
        mutable.update { it.copy(earlierLoading = false) }
      }
    }
  }

  private fun resetEarlier() {
    earlierRead?.cancel()
    earlierRead = null
  }
  /**
   * Changes whenever `clear` bumps `generation` or the session changes; with no session it falls
   * back to this instance's draft token.
   */
  val controlScope
    get() = "$generation:${pendingRef ?: mutable.value.ref ?: "draft:$draftToken"}"
  val voiceTargetId
    get() = mutable.value.ref?.let {
      "pi:${mutable.value.deviceId}:${it.sessionId}:${it.ownerEpoch}:${it.sessionEpoch}"
    }.orEmpty()

  /**
   * A ticket is valid only while the generation, the signed-in account and the active state are
   * all unchanged.
   */
  private fun current(ticket: Long) =
    generation == ticket &&
      account.userId != null &&
      account == accounts.state.value.account &&
      mutable.value.active

  fun chooseComputer(id: String) {
    devices.selectComputer(id, account)
  }

  fun enter() {
    display.pi = true
  }

  fun exit() {
    display.pi = false
    clear()
  }

  private fun saveDraft() {
    val current = mutable.value
    val scope = current.draftScope ?: return
    drafts.save(scope, KimiDraft(current.draft, current.attachments))
  }

  private fun bindDraft() {
    val current = mutable.value
    val scope = account.userId
      ?.takeUnless { current.deviceId.isBlank() }
      ?.let {
        KimiDraftScope(
          userId = it,
          deviceId = current.deviceId,
          owner = if (mutable.value.ref?.sessionEpoch?.startsWith("tui:") == true) "pi-tui" else "pi-rpc",
          discriminator = current.ref?.let { ref ->
            if (ref.sessionEpoch.startsWith("tui:")) ref.sessionEpoch.split(":").getOrNull(1).orEmpty() else ""
          } ?: current.newCwd.orEmpty(),
          draftToken = if (current.ref == null) draftToken else "",
          sessionId = current.ref?.sessionId,
        )
      }
    // With no user or a blank device there is no scope, so the draft starts empty.
    val saved = scope?.let(drafts::load) ?: KimiDraft()
    mutable.update {
      it.copy(
        draftScope = scope,
        draft = saved.text,
        attachments = saved.attachments,
      )
    }
  }

  private fun clear() {
    // Both saves read the current state, so they must run before the state is reset.
    savePaper()
    saveDraft()
    // Bumping the generation makes every outstanding ticket and `controlScope` stale.
    generation += 1
    watch?.cancel()
    watch = null
    recovery?.cancel()
    recovery = null
    ownerEpoch = ""
    pendingSetup = null
    pendingRef = null
    restoreLastSession = false
    resetEarlier()
    mutable.value = PiState()
  }

  private fun lastSessionKey(device: String) = "last-session|$device"

  private suspend fun rememberLastSession(
    owner: String,
    device: String,
    ref: PiSessionRef,
  ) {
    val snapshot = JSONObject().put("sessionId", ref.sessionId)
    // For a sessionEpoch like "tui:abc:…" this stores "abc" as `piOwnerEpoch`.
    if (ref.sessionEpoch.startsWith("tui:")) {
      snapshot.put("piOwnerEpoch", ref.sessionEpoch.split(":").getOrNull(1).orEmpty())
    }
    withContext(Dispatchers.IO) {
      disk.write(owner, lastSessionKey(device), snapshot.toString())
    }
  }
}
