/*
 * Keeps one app-wide state for an agent session on a chosen computer, published as `state` and
 * changed only through `mutable`. Selecting a device bumps `generation`, loads archived paper and
 * the cached catalog from disk, then `reconnect` checks service status, prepares a control
 * channel, starts the event watch, loads the catalog, reconciles journaled operations and may
 * reopen the last session. Opening, sending and answering controls all go through `rpc`, tied to
 * the device, owner epoch and target captured when the call starts. Open, fork, send and config
 * operations are written to the pending-send store before they go out, so `reconcile` can settle
 * them later. Watch events flow into `consume`, which updates events, receipts, controls and the
 * bound session.
 */
package com.belmevo.app.ui.pi

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.PiOperationException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentAttachmentReader
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend
import com.belmevo.app.ui.kimi.KimiDraft
import com.belmevo.app.ui.kimi.KimiDraftScope
import com.belmevo.app.ui.kimi.KimiDraftVault
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import com.belmevo.app.ui.session.ManagedAgentDirectories
import com.belmevo.app.ui.share.ManagedShareResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * Upper bound on catalog rows gathered across all pages. The check in catalog throws once the
 * merged list passes it, so an oversized catalog fails as a whole and the previous session list
 * stays in place rather than being cut short.
 */
private const val PI_CATALOG_LIMIT = 10_000

/**
 * Registers with the process lifecycle in init, so going to the background drops the
 * connection-bound state and returning to the foreground reconnects while a device is active.
 */
@Singleton
class PiStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    private val pending: E2EPendingSendStore,
    val devices: AgentWorkDeviceStore,
    internal val display: AgentDisplayMode,
    @ApplicationContext internal val context: Context,
) : DefaultLifecycleObserver {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate means the
     * coroutines started here read and write the plain vars below on the main dispatcher; only the
     * blocks wrapped in withContext(Dispatchers.IO) leave it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable.asStateFlow()
    /**
     * Cached account. current() compares it with the live value in accounts.state, so whenever the
     * two differ every ticket counts as stale and results are dropped.
     */
    internal var account = accounts.state.value.account
    /**
     * Owner epoch from the last status check; empty until then and after clear or device
     * selection. rpc and journal send it, consume drops events carrying a different one, and
     * reconnect treats a change from a non-empty value as an owner change that unbinds the
     * session.
     */
    private var ownerEpoch = ""
    /**
     * Control socket id, regenerated as a random pi-channel id on every device selection. Control
     * rpcs, journal records for control operations and setup progress events all use it as their
     * session id.
     */
    private var channel = ""
    private var watch: Job? = null
    private var recovery: Job? = null
    /**
     * Operation id of an unconfirmed new, fork or load, paired with the native session id it
     * concerns (null for a new session). While it is set, open refuses another setup, and consume
     * may replace the second value with the reported resultSessionId.
     */
    private var pendingSetup: Pair<String, String?>? = null
    /**
     * Session being attached but not yet bound as state.ref. Wherever a target is chosen, it takes
     * precedence over ref: history, event matching, rpc reply checks and controlScope.
     */
    internal var pendingRef: PiSessionRef? = null
    /**
     * Highest event seq already applied. consume ignores events at or below it, and history only
     * replaces server-owned fields with a snapshot whose asOfSeq is at least this. It is reset to
     * 0 on device selection and when attaching a known ref.
     */
    private var sequence: Long = 0
    /**
     * Ticket counter bumped by clear, onStop, selectDevice and reconnect. Each coroutine captures
     * it, and current(ticket) rejects work once it has moved on.
     */
    internal var generation: Long = 0
    /**
     * Request for the last step of reconnect to reopen a session. Owner changes, closed events and
     * resume retries set it. It is consumed by reopenLastSession, and open and clear reset it.
     */
    @Volatile internal var restoreLastSession = false
    private var foreground = true
    /**
     * Operation ids whose rpc is still awaiting a reply. reconcile marks these unconfirmed instead
     * of querying them, so the journal lookup does not race the live request.
     */
    private val inFlight = mutableSetOf<String>()
    /**
     * Allows one automatic reopen after a closed event. A receipt that merges to completed sets it
     * again, and so does open when no resume is in progress.
     */
    private var mayReopenClosed = true
    /**
     * Cached UTF-8 byte sizes of retained events, keyed by seq. consume prunes keys for events
     * that are no longer kept.
     */
    private val eventSizes = mutableMapOf<Long, Int>()
    internal val drafts = KimiDraftVault<JSONObject>()
    /**
     * Random token that identifies the draft of a session not yet created (startedAt in
     * bindDraft). Device selection and prepareNew regenerate it, so each new-session draft gets
     * its own scope.
     */
    private var draftToken: String = UUID.randomUUID().toString()
    internal val disk = PiPaperDisk(context)
    /**
     * Job loading an older history page. loadEarlier allows only one at a time, and resetEarlier
     * cancels it.
     */
    private var earlierRead: Job? = null

    /**
     * Observes the process lifecycle and starts collectors on account state, display mode, device
     * state and this store's own state. The account flow and the ref-triple flow pass through
     * distinctUntilChanged, so only actual changes reach their collectors.
     */
    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        scope.launch { AccountStateFlow(accounts.state).distinctUntilChanged().collect(AccountChangeCollector(this@PiStore)) }
        scope.launch { display.mode.collect(SessionKindCollector(this@PiStore)) }
        scope.launch { devices.state.collect(SelectionCollector(this@PiStore)) }
        scope.launch { state.collect(DisplaySessionCollector(this@PiStore)) }
        scope.launch { RefTripleFlow(state, this@PiStore).distinctUntilChanged().collect(RememberedSessionCollector(this@PiStore)) }
    }

    /**
     * Uses the current state's device id rather than anything stored in the ref, so it must only
     * be called while the ref belongs to the selected device.
     */
    private fun historyKey(ref: PiSessionRef): String =
        ManagedAgentPaperArchive.key(state.value.deviceId, ref.sessionId)

    // Shows the locally archived paper for the target session while nothing else has been loaded yet.
    private suspend fun restoreArchivedPaper(target: PiSessionRef, ticket: Long) {
        // Returns quietly when signed out or when no archive exists; a missing archive is never
        // reported as an error.
        val userId = account.userId ?: return
        val paper = withContext(Dispatchers.IO) { disk.read(userId, historyKey(target)) } ?: return
        // The disk read suspends, so every condition is checked again afterwards: the ticket must
        // still be current and the same session still targeted, with pendingRef taking precedence
        // over ref.
        if (!current(ticket)) return
        if ((pendingRef ?: state.value.ref) != target) return
        val current = state.value
        // Live messages always win; the archive only fills an empty view.
        if (current.messages.isNotEmpty()) return
        // Guards against a file under the same key that belongs to a different session id.
        if (paper.optJSONObject("ref")?.optString("sessionId") != target.sessionId) return
        val messages = paper.optJSONArray("messages")?.let(::objects).orEmpty()
        if (messages.isEmpty()) return
        // The archived cursor for older pages is restored together with the messages, so
        // loadEarlier can continue from where the saved paper ends.
        mutable.update { value ->
            value.copy(
                messages = messages,
                earlier = PiEarlierHistory.decode(paper, target),
            )
        }
    }


    // ---- from PiStore.2.kt
  fun loadEarlier(retry: Boolean = false) {
    // Requests the page before the current cursor. Nothing happens without a bound ref or a
    // cursor, when canLoadEarlier is false, or after a failed page unless retry is true. A call
    // made while a page is still loading is ignored.
    val current = mutable.value
    val ref = current.ref ?: return
    val cursor = current.earlier.cursor ?: return
    if (!current.canLoadEarlier || current.earlier.failed && !retry) return
    val existing = earlierRead
    if (existing != null && existing.isActive) return
    // Captured so that a reply arriving after a generation bump, a session switch or a new draft
    // token is discarded.
    val expectedScope = controlScope
    earlierRead = scope.launch {
      mutable.update { it.copy(loadingEarlier = true) }
      try {
        val result = rpc("file_history", JSONObject().put("beforeEntryId", cursor), ref) as JSONObject
        // Also discards the reply if another page or a reset replaced the ref or cursor while the
        // rpc was running.
        if (expectedScope != controlScope ||
          mutable.value.earlier.ref != ref || mutable.value.earlier.cursor != cursor) return@launch
        // A reply that cannot be parsed becomes an error, which the catch below turns into the
        // failed flag.
        val page = PiEarlierPage.parse(result, cursor, ref.sessionId)
          ?: error("pi_history_unavailable")
        mutable.update { it.copy(earlier = it.earlier.onPage(page)) }
        // Persists the grown history, including the earlier-page cursor, which savePaper encodes
        // when it belongs to the bound ref.
        savePaper()
      } catch (error: CancellationException) {
        throw error
      } catch (_: Exception) {
        // Marks the failure only while the same scope and ref are still shown, so a stale failure
        // cannot block the next session's loads.
        if (expectedScope == controlScope && mutable.value.earlier.ref == ref) {
          mutable.update { it.copy(earlier = it.earlier.copy(failed = true)) }
        }
      } finally {
        // Runs on success, failure and cancellation alike, so the loading flag never stays set.
        mutable.update { it.copy(loadingEarlier = false) }
      }
    }
  }

  /**
   * Only stops the job; callers reset state.earlier themselves where needed.
   */
  internal fun resetEarlier() {
    earlierRead?.cancel()
    earlierRead = null
  }
  /**
   * Identity of what the composer is aimed at. For example, generation 3 with no session and draft
   * token abc gives "3:draft:abc". Callers capture it and compare later, so any generation bump or
   * target change invalidates them.
   */
  val controlScope
    get() = "$generation:${pendingRef ?: mutable.value.ref ?: "draft:$draftToken"}"
  /**
   * Exact string a voice send must name. For device d and session s with owner epoch o and session
   * epoch e, it is "pi:d:s:o:e". It is empty without a bound ref, so sendExternal then always
   * refuses.
   */
  val voiceTargetId
    get() = mutable.value.ref?.let {
      "pi:${mutable.value.deviceId}:${it.sessionId}:${it.ownerEpoch}:${it.sessionEpoch}"
    }.orEmpty()

  /**
   * A ticket counts as current only while generation is unchanged, a user is signed in, the cached
   * account equals the live account and the state is still active.
   */
  internal fun current(ticket: Long) =
    generation == ticket &&
      account.userId != null &&
      account == accounts.state.value.account &&
      mutable.value.active

  /**
   * Hands the selection to the device store together with the cached account.
   */
  fun chooseComputer(id: String) {
    devices.selectComputer(id, account)
  }

  fun enter() {
    display.setPi(true)
  }

  /**
   * Leaving the screen also persists paper and draft and wipes the state through clear.
   */
  fun exit() {
    display.setPi(false)
    clear()
  }

  /**
   * Does nothing when no draft scope is bound, for example when signed out or with no device.
   */
  internal fun saveDraft() {
    val current = mutable.value
    val scope = current.draftScope ?: return
    drafts.save(scope, KimiDraft(current.draft, current.attachments))
  }

  /**
   * Builds the draft scope from account, device and target. A session epoch starting with "tui:"
   * selects source pi-tui, and its second colon segment becomes server (for example, "tui:abc:1"
   * gives "abc"). For other refs server is empty, and without a ref it is newCwd and startedAt is
   * the draft token. When signed out or with a blank device there is no scope.
   */
  internal fun bindDraft() {
    val current = mutable.value
    val scope = account.userId
      ?.takeUnless { current.deviceId.isBlank() }
      ?.let {
        KimiDraftScope(
          account = it,
          device = current.deviceId,
          source = if (mutable.value.ref?.sessionEpoch?.startsWith("tui:") == true) "pi-tui" else "pi-rpc",
          server = current.ref?.let { ref ->
            if (ref.sessionEpoch.startsWith("tui:")) ref.sessionEpoch.split(":").getOrNull(1).orEmpty() else ""
          } ?: current.newCwd.orEmpty(),
          startedAt = if (current.ref == null) draftToken else "",
          session = current.ref?.sessionId,
        )
      }
    // The loaded draft replaces the current text and attachments, so callers call saveDraft first;
    // every caller in this class does.
    val saved = scope?.let(drafts::load) ?: KimiDraft()
    mutable.update {
      it.copy(
        draftScope = scope,
        draft = saved.text,
        attachments = saved.attachments,
      )
    }
  }

  /**
   * savePaper and saveDraft read the state that is wiped below, so they must run before the
   * generation bump and reset.
   */
  internal fun clear() {
    savePaper()
    saveDraft()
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

  /**
   * Stores the session id. For a tui session epoch it also stores the owner segment as
   * piOwnerEpoch, so "tui:abc:1" is saved with piOwnerEpoch "abc".
   */
  internal suspend fun rememberLastSession(
    owner: String,
    device: String,
    ref: PiSessionRef,
  ) {
    val snapshot = JSONObject().put("sessionId", ref.sessionId)
    if (ref.sessionEpoch.startsWith("tui:")) {
      snapshot.put("piOwnerEpoch", ref.sessionEpoch.split(":").getOrNull(1).orEmpty())
    }
    withContext(Dispatchers.IO) {
      disk.write(owner, lastSessionKey(device), snapshot.toString())
    }
  }
    // ---- from PiStore.3.kt
    private suspend fun reopenLastSession(ticket: Long) {
        // True while this ticket is still current and nothing else is being opened on the device.
        fun idle(at: Long, device: String): Boolean =
            current(at) && state.value.deviceId == device &&
                state.value.ref == null && pendingRef == null && pendingSetup == null &&
                state.value.newCwd == null

        // Final step of a reconnect. While the sessions still come from the disk cache it returns
        // without consuming the request, so a later pass with the live catalog can try again.
        if (!restoreLastSession || !current(ticket) || state.value.sessionsFromCache) return
        // Consumed before any further checks, so one request leads to at most one attempt unless
        // the retry branch sets it again.
        restoreLastSession = false
        // An explicit resume set by an owner change or a closed event takes priority over the
        // on-disk snapshot.
        val resumingSessionId = state.value.resumingSessionId
        var retrying = false
        try {
            val userId = account.userId ?: return
            val deviceId = state.value.deviceId
            if (!idle(ticket, deviceId)) return
            val saved = withContext(Dispatchers.IO) { disk.read(userId, lastSessionKey(deviceId)) }
            val sessionId = resumingSessionId
                ?: saved?.optString("sessionId")?.takeIf { it.isNotBlank() }
                ?: return
            // Only a saved session is bound to the owner epoch it was stored with.
            val ownerEpoch = if (resumingSessionId == null) saved?.optString("piOwnerEpoch") ?: "" else ""
            // Only writable rows qualify, and a saved snapshot with an owner epoch must match it.
            // A resume matches by session id alone.
            val session = state.value.sessions.firstOrNull {
                it.optString("sessionId") == sessionId && !it.optBoolean("readOnly") &&
                    (ownerEpoch.isBlank() || it.optString("piOwnerEpoch") == ownerEpoch)
            }
            // Only an explicit resume shows an error when no row matches; a missing saved session
            // is skipped without notice.
            if (session == null) {
                if (resumingSessionId != null) {
                    mutable.update {
                        it.copy(
                            error = copy(
                                "\u65e0\u6cd5\u81ea\u52a8\u91cd\u65b0\u6253\u5f00\u8fd9\u4e2a\u4f1a\u8bdd\uff0c\u8bf7\u4ece\u4f1a\u8bdd\u5217\u8868\u6253\u5f00",
                                "This conversation could not be reopened automatically. Open it from the list.",
                            ),
                        )
                    }
                }
                return
            }
            // Waits up to 8 seconds for the watch, then checks idle again, because another open or
            // a device switch may have happened while it waited.
            val ready = withTimeoutOrNull(8000L) { state.first { it.watchReady } } != null
            if (ready && state.value.watchReady && idle(ticket, deviceId)) {
                // Joined so the finally block runs after the open has settled.
                open(session, session.optString("cwd")).join()
            } else if (resumingSessionId != null && current(ticket) && !state.value.online) {
                // Try again once the device is back online; keep the resuming marker meanwhile.
                retrying = true
                restoreLastSession = true
            }
        } finally {
            // Clears the resume marker unless a retry was scheduled, and only if nothing replaced
            // it meanwhile.
            if (resumingSessionId != null && !retrying && state.value.resumingSessionId == resumingSessionId) {
                mutable.update { it.copy(resumingSessionId = null) }
            }
        }
    }

    /**
     * Paper is saved before ref is cleared below, and the generation bump makes every running
     * coroutine's results stale. active and deviceId are kept, so onStart knows to reconnect.
     */
    override fun onStop(owner: LifecycleOwner) {
        foreground = false
        recovery?.cancel()
        recovery = null
        savePaper()
        generation += 1
        watch?.cancel()
        // Drop the connection-bound state.
        mutable.update {
            it.copy(
                online = false,
                watchReady = false,
                sessionsFromCache = false,
                sessions = emptyList(),
                ref = null,
            )
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        foreground = true
        // Only reconnects if a device session was active when the app went to the background.
        if (state.value.active) reconnect()
    }
    // ---- from PiStore.4.kt
    private fun recoverObservation() {
        // At most one recovery loop runs at a time. It waits the delay for zero failures, then
        // keeps joining reconnects with growing failure counts until the state is online, the app
        // leaves the foreground or the state becomes inactive. Failed reconnects call this again,
        // but the active check returns at once.
        if (recovery?.isActive == true) return
        if (!foreground || !state.value.active || state.value.deviceId.isBlank()) return
        recovery = scope.launch {
            var failures = 0
            delay(PiObservationRecovery.delayMs(failures))
            while (foreground && state.value.active && !state.value.online) {
                reconnect().join()
                if (state.value.online) return@launch
                failures++
                delay(PiObservationRecovery.delayMs(failures))
            }
        }
    }

    /**
     * Resets everything tied to the previous device: pending setup, owner epoch, sequence, event
     * sizes, earlier-history job, a new channel and a new draft token. The state becomes active
     * with only the device id set. The returned job loads disk data and then reconnects.
     */
    fun selectDevice(device: String): Job {
        savePaper()
        saveDraft()
        generation += 1
        watch?.cancel()
        pendingSetup = null
        pendingRef = null
        ownerEpoch = ""
        sequence = 0L
        eventSizes.clear()
        channel = "pi-channel:${UUID.randomUUID()}"
        draftToken = UUID.randomUUID().toString()
        resetEarlier()
        mutable.value = PiState(active = true, deviceId = device)
        bindDraft()
        // Results are dropped once another device has been selected in the meantime.
        val ticket = generation
        return scope.launch {
            val userId = account.userId ?: return@launch
            // Reads the archive stored under the bare device id, before any session is known.
            val paper = withContext(Dispatchers.IO) { disk.read(userId, device) }
            if (!current(ticket)) return@launch
            if (paper != null) {
                mutable.update {
                    it.copy(
                        messages = paper.optJSONArray("messages")?.objects().orEmpty(),
                        events = paper.optJSONArray("events")?.objects().orEmpty(),
                    )
                }
            }
            val rows = ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { disk.read(userId, ManagedAgentCatalogCache.key(device)) })
            if (!current(ticket)) return@launch
            // Cached rows are used only if no live rows have arrived. sessionsFromCache then holds
            // reopenLastSession back until the live catalog replaces them.
            if (rows != null && state.value.deviceId == device && state.value.sessions.isEmpty()) {
                mutable.update { it.copy(sessions = rows, sessionsFromCache = true) }
            }
            // Joined so a caller waiting on the returned job sees the whole connect sequence
            // finish.
            reconnect().join()
        }
    }

    /**
     * Shorthand for an rpc-runtime session with no owner filter.
     */
    suspend fun openTarget(device: String, session: String, expectedAccount: String, stillCurrent: () -> Boolean): Boolean =
        openTarget(device, session, expectedAccount, stillCurrent, "rpc", "")

    /**
     * Opens a specific session on a device for a caller that supplies its own validity check. It
     * returns true only if, at the end, account, caller check, device and bound session id all
     * still match. Runtimes other than empty, rpc and tui-extension are refused at once.
     */
    suspend fun openTarget(
        device: String,
        session: String,
        expectedAccount: String,
        stillCurrent: () -> Boolean,
        runtime: String = "rpc",
        piOwner: String = "",
    ): Boolean {
        if (account.userId != expectedAccount || !stillCurrent() || runtime !in setOf("", "rpc", "tui-extension")) return false
        // Even when the device is already selected, this performs the full reset in selectDevice.
        mutable.update { it.copy(active = true) }; display.setPi(true); selectDevice(device).join()
        if (!stillCurrent() || account.userId != expectedAccount) return false
        // Gives up after 8 seconds, and also when an error arrives before the watch is ready.
        withTimeoutOrNull(8_000) {
            state.first {
                it.watchReady || it.error != null
            }
        } ?: return false
        if (!state.value.watchReady) return false
        // singleOrNull returns null for zero or several matches, so an ambiguous id fails instead
        // of opening an arbitrary row. Only tui-extension runtimes also require the owner epoch to
        // match piOwner.
        val ref = state.value.sessions.filter {
            it.optString("sessionId") == session && !it.optBoolean("readOnly") && (
                runtime !=
                    "tui-extension" ||
                    it.optString("piOwnerEpoch") == piOwner
            )
        }
            .singleOrNull()
            ?: return false
        open(ref, ref.optString("cwd")).join()
        return stillCurrent() && account.userId == expectedAccount && state.value.deviceId == device &&
            state.value.sessionId == session
    }
    // ---- from PiStore.5.kt
    fun reconnect(): Job {
        // Starts a fresh connection: bumps generation, cancels the watch and marks the state
        // offline and not busy. Inside the job, any failure while the ticket is current shows the
        // not-ready message and starts the recovery loop.
        generation += 1
        watch?.cancel()
        mutable.update { it.copy(
                online = false,
                busy = false,
        ) }
        val ticket = generation
        return scope.launch {
            try {
                val status = api.piStatus(state.value.deviceId).getJSONObject("selected")
                // A stale ticket or a service that is not ready throws into the common failure
                // path.
                if (!current(ticket) || !status.optBoolean("serviceReady")
                ) throw IllegalStateException("Check failed.")
                val newOwner = status.getString("ownerEpoch")
                var failure: PiOpenFailure? = null
                // Owner change, with a previous value present. Any bound, pending or resuming
                // session id is kept for an automatic reopen and no error is set. Without one, the
                // message depends on whether a setup was still unconfirmed.
                if (ownerEpoch.isNotBlank() && ownerEpoch != newOwner) {
                    saveDraft()
                    val restoreId = state.value.ref?.sessionId ?: pendingRef?.sessionId
                            ?: state.value.resumingSessionId
                    failure =
                            when {
                                restoreId != null -> null
                                pendingSetup != null ->
                                        PiOpenFailure.OWNER_CHANGED_UNCONFIRMED
                                else -> PiOpenFailure.OWNER_CHANGED
                            }
                    if (restoreId != null) restoreLastSession = true
                    pendingSetup = null
                    mutable.update { it.copy(
                            ref = null, resumingSessionId = restoreId,
                    ) }
                    // With ref and pendingRef cleared, bindDraft moves the composer to a scope
                    // without a session after the current draft was saved.
                    pendingRef = null
                    bindDraft()
                }
                ownerEpoch = newOwner
                // The channel is prepared before the watch starts, so setup events on it can be
                // seen.
                api.piPrepareChannel(state.value.deviceId, channel)
                if (!current(ticket)) return@launch
                mutable.update {
                    // The owner-change failure wins. Otherwise an unconfirmed setup is reported,
                    // and otherwise error becomes null, which clears any earlier message.
                    val unresolved = failure?.message ?: PiOpenFailure.UNCONFIRMED.message.takeIf { pendingSetup != null }
                    it.copy(online = true, error = unresolved)
                }
                // Catalog is joined so that reconcile and reopenLastSession work with the fresh
                // session list.
                startWatch(ticket)
                catalog().join()
                reconcile()
                reopenLastSession(ticket)
            } catch (error: CancellationException) {
                throw error
            } catch (throwable: Exception) {
                if (current(ticket)) {
                    fail(copy("Pi 连接未就绪，请刷新或选择电脑。",
                            "Pi is not ready. Refresh or choose a computer."))
                    recoverObservation()
                }
            }
        }
    }

    /**
     * Requires the state to be online and, for a session call, a target. The payload is copied
     * through its string form, so adding sessionEpoch never changes the caller's object.
     */
    internal suspend fun rpc(kind: String, payload: JSONObject = JSONObject(),
                            target: PiSessionRef? = state.value.ref,
                            control: Boolean = false): JSONObject {
        check(state.value.online && (control || target != null))
        val ticket = generation
        val deviceId = state.value.deviceId
        val owner = ownerEpoch
        val body = JSONObject(payload.toString())
        // Control calls use the channel socket and carry no session epoch. Session calls use the
        // session id as socket and add its epoch. The !! cannot fail here because the check above
        // requires a target when control is false.
        val socketId = if (control) channel else target!!.sessionId
        if (!control) body.put("sessionEpoch", target!!.sessionEpoch)
        // The reply only counts while the device, owner and target session are still the same.
        return api.piRpc(deviceId, owner, socketId, kind, UUID.randomUUID().toString(), body) {
            current(ticket) && deviceId == state.value.deviceId &&
                    owner == ownerEpoch && (control || (pendingRef ?: state.value.ref) == target)
        }
    }

    // ---- from PiStore.6.kt
fun catalog(): Job {
        // Gathers the catalog page by page over the control channel. On success it replaces
        // sessions, marks them live and loaded, and writes the cache on IO. On any failure the
        // previous list stays and an incomplete-catalog message is shown, but only while the
        // ticket is current.
        return scope.launch {
            // Captured when the job starts running, not when catalog is called.
            val ticket = generation
            try {
                var cursor: Int? = null
                val visited = mutableSetOf<Int>()
                val all = mutableListOf<JSONObject>()
                var pages = 0
                // At most 64 pages are requested; each cursor may be seen only once.
                do {
                    val result = rpc(
                        "catalog", JSONObject().apply { cursor?.let { put("cursor", it) } }, control = true,
                    )
                    // A stale ticket throws here. The catch then finds the ticket stale and shows
                    // nothing.
                    check(current(ticket))
                    all += objects(result.getJSONArray("sessions"))
                    // A truncated page only sets a notice; paging continues and the rows are still
                    // kept.
                    if (result.optBoolean("truncated")) {
                        fail(
                            copy(
                                "外部历史目录达到扫描上限，仅显示已发现的文件。",
                                "External history reached its scan limit. Only discovered files are shown.",
                            ),
                        )
                    }
                    check(all.size <= PI_CATALOG_LIMIT)
                    // Cursors 0, 50 and then null give three requests. A cursor returned a second
                    // time fails the visited check and aborts the load.
                    cursor = if (result.isNull("nextCursor")) null else result.getInt("nextCursor").also {
                        check(visited.add(it))
                    }
                } while (cursor != null && ++pages < 64)
                // If a cursor remains after 64 pages, the load fails instead of keeping a partial
                // list.
                check(cursor == null) { "pi_catalog_limit" }
                mutable.update { it.copy(sessions = all.toList(), sessionsFromCache = false, catalogLoaded = true) }
                val identity = account.userId
                val device = state.value.deviceId
                if (identity != null && device.isNotBlank()) {
                    // The encoded cache is written in a separate IO job, so this job does not wait
                    // for disk.
                    ManagedAgentCatalogCache.encode(all).let { encoded ->
                        scope.launch(Dispatchers.IO) { writeCatalog(identity, device, encoded) }
                    }
                }
            } catch (failure: CancellationException) {
                throw failure
            } catch (ignored: Exception) {
                if (current(ticket)) {
                    fail(
                        copy(
                            "目录未完整加载，请刷新。",
                            "The catalog is incomplete. Refresh.",
                        ),
                    )
                }
            }
        }
    }

/**
 * Ignored while another operation is busy. The old draft is saved before the token changes, then
 * the view is emptied for a new session at cwd and the composer is rebound to a fresh new-session
 * scope. Dropping pendingSetup does not remove that operation's journal row.
 */
fun prepareNew(cwd: String) {
        if (state.value.busy) {
            return
        }
        saveDraft()
        pendingSetup = null
        draftToken = UUID.randomUUID().toString()
        mutable.update {
            it.copy(
                ref = null, messages = emptyList(), events = emptyList(), controls = emptyList(),
                newCwd = cwd, earlier = PiEarlierHistory(),
            )
        }
        resetEarlier()
        pendingRef = null
        bindDraft()
    }

/**
 * org.json's put with a null value removes the key, so a null path sends no path field;
 * listDirectory substitutes "." before calling this.
 */
suspend fun directories(path: String?): JSONObject =
        rpc("listdir", JSONObject().put("path", path), control = true)

/**
 * Only available for the session that is bound now. The captured scope makes a preview requested
 * after a session or generation change throw instead of reading another session's files.
 */
fun previewSource(session: String): ManagedAgentPreviewSource? {
        val ref = state.value.ref?.takeIf { it.sessionId == session } ?: return null
        val scope = controlScope
        return ManagedAgentPreviewSource({ scope == controlScope && state.value.active }) { request ->
            check(scope == controlScope)
            rpc("file_preview", request, ref)
        }
    }

/**
 * A reply that cannot be turned into a listing throws pi_invalid_listing.
 */
suspend fun listDirectory(path: String?): QuanemexCloudAPI.CCDirListing =
        ManagedAgentDirectories.listing(directories(path ?: "."))
            ?: error("pi_invalid_listing")

    // ---- from PiStore.7.kt
    fun open(session: JSONObject?, cwd: String, fork: Boolean = false): Job {
        // Two routes. A catalog row whose ref matches the current owner epoch is attached directly
        // through history, without a remote setup. Anything else sends a journaled new, fork or
        // load operation. The reopen allowance is restored unless a resume is in progress.
        return scope.launch {
            if (state.value.resumingSessionId == null) {
                mayReopenClosed = true
            }
            restoreLastSession = false
            // A read-only row can only be forked, never loaded.
            if (session != null && session.optBoolean("readOnly") && !fork) {
                fail(
                    copy(
                        "\u5916\u90e8\u4f1a\u8bdd\u53ea\u8bfb\uff0c\u8bf7\u4ece\u4f1a\u8bdd\u83dc\u5355\u8bfb\u53d6\u5386\u53f2\u6216\u660e\u786e\u521b\u5efa\u65b0\u5206\u652f\u3002",
                        "External sessions are read-only. Read history or explicitly create a new branch in Sessions.",
                    )
                )
                return@launch
            }
            val l = generation
            val s = state.value
            // Returns silently unless the state is online, the watch is ready and nothing is busy.
            if (!(s.online && s.watchReady && !s.busy)) return@launch
            mutable.update { it.copy(busy = true, error = null) }
            val ref = PiSessionRef.parse(session?.optJSONObject("ref"))
            // Direct attach: the session becomes pendingRef, and history binds it as ref once the
            // ledger reports ready.
            if (ref != null && ref.ownerEpoch == ownerEpoch) {
                pendingSetup = null
                savePaper()
                pendingRef = ref
                sequence = 0L
                eventSizes.clear()
                resetEarlier()
                mutable.update {
                    it.copy(
                        initializing = true,
                        ref = null,
                        messages = emptyList(),
                        controls = emptyList(),
                        earlier = PiEarlierHistory(),
                    )
                }
                // The archived paper fills the view while the ledger is still loading.
                restoreArchivedPaper(ref, l)
                val historyJob = history()
                historyJob.join()
                if (current(l)) {
                    mutable.update { it.copy(busy = false) }
                }
                return@launch
            }
            // Another unconfirmed setup blocks any new one until reconcile or a rejection settles
            // it.
            if (pendingSetup != null) {
                fail(PiOpenFailure.UNCONFIRMED.message)
                mutable.update { it.copy(busy = false) }
                return@launch
            }
            // The operation id doubles as journal row id and receipt key. For example, a fork
            // sends sourceId and cwd, a new session sends cwd, and a load sends nativeSessionId.
            val operation = UUID.randomUUID().toString()
            val kind = if (fork) "fork" else if (session == null) "new" else "load"
            val arguments = JSONObject().put("operationId", operation)
            if (fork) {
                arguments.put("sourceId", session!!.getString("sourceId")).put("cwd", cwd)
            } else if (session == null) {
                arguments.put("cwd", cwd)
            } else {
                arguments.put("nativeSessionId", session.getString("sessionId"))
            }
            // Only a journaled operation is ever sent.
            var journaled = false
            try {
                // If journaling throws, journaled stays false and the catch reports that nothing
                // was sent.
                journal(operation, kind, arguments, null)
                journaled = true
                if (!current(l)) return@launch
                // Marks this operation as the pending setup before the rpc, so watch events on the
                // channel can fill in the result session id.
                pendingSetup = operation to session?.getString("sessionId")
                pendingRef = null
                mutable.update { it.copy(initializing = true) }
                inFlight.add(operation)
                val response = try {
                    rpc(kind, arguments, control = true)
                } finally {
                    inFlight.remove(operation)
                }
                // The reply must carry a parsable ref under the current owner epoch; otherwise the
                // catch handles it as an operation failure.
                val target = requireNotNull(PiSessionRef.parse(response.optJSONObject("ref")))
                check(target.ownerEpoch == ownerEpoch && current(l))
                // Captured before saveDraft and bindDraft, so the draft for the pending new
                // session can be carried over below.
                val previousDraftScope = state.value.draftScope
                saveDraft()
                // Awaited before the session is bound; the ticket is checked again afterwards
                // because of the suspension.
                api.piEnsureSessionKey(target.sessionId)
                check(current(l))
                resetEarlier()
                mutable.update {
                    it.copy(
                        initializing = false,
                        ref = target,
                        messages = emptyList(),
                        controls = emptyList(),
                        earlier = PiEarlierHistory(),
                    )
                }
                pendingRef = null
                pendingSetup = null
                bindDraft()
                // A draft written before the session existed moves into the new session's scope.
                if (previousDraftScope?.session == null && previousDraftScope != null) {
                    val carriedDraft = drafts.load(previousDraftScope)
                    state.value.draftScope?.let { drafts.save(it, carriedDraft) }
                    mutable.update {
                        it.copy(
                            draft = carriedDraft.text,
                            attachments = carriedDraft.attachments,
                        )
                    }
                }
                // The journal row is removed only after the session is bound.
                removeJournal(operation)
                if (session != null && !fork) {
                    // A loaded session shows its archived paper; new sessions and forks refresh the catalog.
                    restoreArchivedPaper(target, l)
                } else if (current(l)) {
                    catalog()
                }
                val historyJob = history()
                historyJob.join()
                // Uses the default target, which is the ref bound above.
                val models = rpc("models")
                val array = models.optJSONArray("models")
                val parsed = array?.objects().orEmpty()
                if (current(l)) {
                    mutable.update { it.copy(models = parsed) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (!current(l)) return@launch
                // Nothing was journaled or sent, so nothing needs reconciling.
                if (!journaled) {
                    fail(
                        copy(
                            "\u672a\u80fd\u5b89\u5168\u4fdd\u5b58\u64cd\u4f5c\uff0c\u5c1a\u672a\u53d1\u9001\u3002",
                            "The operation could not be saved securely and was not sent.",
                        )
                    )
                    return@launch
                }
                // Only the operation that still owns the pending setup is handled. A confirmed
                // rejection clears the setup and its journal row. An unconfirmed result keeps
                // both, so reconcile can settle them later.
                if (pendingSetup?.first == operation) {
                    val operationError = error as? PiOperationException
                    val failure = PiOpenFailure.from(operationError?.code, operationError?.delivery)
                    receipt(operation, if (failure.isConfirmedRejection) "rejected" else "unconfirmed")
                    fail(failure.message)
                    if (failure.isConfirmedRejection) {
                        pendingSetup = null
                        pendingRef = null
                        mutable.update { it.copy(initializing = false) }
                        removeJournal(operation)
                    }
                }
            } finally {
                // Busy is released only while the ticket is current; otherwise a newer flow owns
                // that flag.
                if (current(l)) {
                    mutable.update { it.copy(busy = false) }
                }
            }
        }
    }

    // ---- from PiStore.8.kt
    fun history(): Job = scope.launch {
        // Reads the backend ledger, filters it to the active owner/session identity,
        // merges the filtered history with live events, replaces the server-owned
        // controls, hydrates current native history after the ledger, and only then
        // clears the hydrating flag.
        val ticket = generation
        // pendingRef is preferred over the bound ref; with neither set there is nothing to load.
        // sinceSeq 0 always asks for the whole ledger.
        val expected = pendingRef ?: state.value.ref ?: return@launch
        try {
            val result = rpc(
                "history",
                JSONObject().put("sinceSeq", 0),
                expected,
            )
            if (!current(ticket) || (pendingRef ?: state.value.ref) != expected) return@launch
            val asOf = result.optLong("asOfSeq")
            // Keeps only events whose owner, session id and session epoch all equal the expected
            // ref.
            val history = result.optJSONArray("events")?.objects().orEmpty().filter {
                it.optString("ownerEpoch") == expected.ownerEpoch &&
                    it.optString("sessionId") == expected.sessionId &&
                    it.optString("sessionEpoch") == expected.sessionEpoch
            }
            // Operation events in the ledger and queued operations both update receipts.
            history.forEach { event ->
                if (event.optString("kind") == "operation") {
                    event.optJSONObject("payload")?.let { payload ->
                        receipt(payload.optString("operationId"), payload.optString("state"))
                    }
                }
            }
            result.optJSONArray("queuedOperations")?.objects()?.forEach {
                receipt(it.optString("operationId"), it.optString("state"))
            }
            // Same retry behaviour as update: the value is rebuilt from the latest state until
            // compareAndSet wins. distinctBy keeps the first copy, so a ledger event wins over a
            // live event with the same seq. For example, ledger 1–6 plus live 5–7 give 1–7 once
            // each, trimmed to the newest 256.
            while (true) {
                val old = mutable.value
                val merged = (history + old.events)
                    .distinctBy { it.optLong("seq") }
                    .sortedBy { it.optLong("seq") }
                    .takeLast(256)
                // Server-owned fields are only replaced by a snapshot that is not older than the live sequence.
                if (mutable.compareAndSet(
                        old,
                        old.copy(
                            events = merged,
                            controls = if (asOf >= sequence) result.optJSONArray("pendingControls")?.objects().orEmpty() else old.controls,
                            configuration = if (asOf >= sequence) result.optJSONObject("configuration") ?: JSONObject() else old.configuration,
                            activeOperationId = if (asOf >= sequence) result.opt("activeOperationId") as? String else old.activeOperationId,
                        ),
                    )
                ) break
            }
            sequence = maxOf(sequence, asOf)
            // A ledger that is not ready stops here. The session is not bound and initializing
            // stays set.
            if (!result.optBoolean("ready")) return@launch
            // A pending session becomes the bound session once its ledger is ready.
            if (state.value.ref == null && pendingRef == expected) {
                // A setup still awaiting confirmation is bound later, through reconcile.
                if (pendingSetup != null) return@launch
                val scope = state.value.draftScope
                // Saves the pending-session draft before the binding changes the draft scope.
                saveDraft()
                while (true) {
                    val old = mutable.value
                    if (mutable.compareAndSet(
                            old,
                            old.copy(
                                initializing = false,
                                ref = expected,
                                error = null,
                            ),
                        )
                    ) break
                }
                pendingRef = null
                bindDraft()
                // Copies a draft written before the session existed into the new scope, as open
                // does.
                if (scope != null && scope.session == null) {
                    val draft = drafts.load(scope)
                    state.value.draftScope?.let { drafts.save(it, draft) }
                    while (true) {
                        val old = mutable.value
                        if (mutable.compareAndSet(
                                old,
                                old.copy(
                                    draft = draft.text,
                                    attachments = draft.attachments,
                                ),
                            )
                        ) break
                    }
                }
            }
            val native = rpc("native_history", target = expected)
            if (!current(ticket) || (pendingRef ?: state.value.ref) != expected) return@launch
            // Only a reply with available set to false skips this. When the field is present,
            // messages must be present too, or getJSONArray throws into the catch.
            if (native.optBoolean("available", true)) {
                val restored = native.getJSONArray("messages").objects()
                val restoredIds = restored.map { it.optString("operationId") }.toSet()
                while (true) {
                    val old = mutable.value
                    // Local submissions whose operation id is not yet in native history stay after
                    // the restored messages, so a sent prompt does not vanish from view.
                    val pending = old.messages.filter {
                        it.optBoolean("localOperation") && it.optString("operationId") !in restoredIds
                    }
                    if (mutable.compareAndSet(
                            old,
                            old.copy(
                                messages = restored + pending,
                                earlier = old.earlier.onContext(expected, old.messages, restored),
                            ),
                        )
                    ) break
                }
            }
            while (true) {
                val old = mutable.value
                if (mutable.compareAndSet(old, old.copy(initializing = false))) break
            }
            // Models are fetched only when none are known, and applied only if the same session is
            // still bound.
            if (state.value.models.isEmpty()) {
                val models = rpc("models", target = expected)
                    .optJSONArray("models")?.objects().orEmpty()
                if (current(ticket) && state.value.ref == expected) {
                    while (true) {
                        val old = mutable.value
                        if (mutable.compareAndSet(old, old.copy(models = models))) break
                    }
                }
            }
            // Reconcile runs after the paper is saved, so any hand-back draft restore starts from
            // the final view.
            savePaper()
            reconcile()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Existing paper is left untouched; the failure is reported only while this load is current.
            if (current(ticket)) fail(copy("当前上下文读取失败；已有纸张已保留。", "Current context could not load. Existing paper is retained."))
        }
    }

    // ---- from PiStore.9.kt
    suspend fun archive(id: String, cursor: String? = null): JSONObject {
        // Reads 100 entries of a native session over the control channel, starting at cursor when
        // one is given.
        val params = JSONObject().put("nativeSessionId", id).put("limit", 100).also {
            if (cursor != null) it.put("cursor", cursor)
        }
        return rpc("read_history", params, control = true)
    }

    fun edit(text: String, expected: KimiDraftScope?) {
        // Edits from a stale scope or another account are dropped.
        if (expected != null && expected == state.value.draftScope && account == accounts.state.value.account) {
            mutable.update { it.copy(draft = text) }
        }
    }

    val accountId: String
        get() = account.userId ?: ""

    fun terminalContinuation(value: PiState): String? {
        val ref = value.ref ?: return null
        val userId = account.userId ?: return null
        // Gives a command only for a bound, settled session of the live account whose catalog row
        // has runtimeKind rpc.
        if (!value.active || pendingRef != null || pendingSetup != null || account != accounts.state.value.account) {
            return null
        }
        val session = value.sessions.firstOrNull {
            it.optString("sessionId") == ref.sessionId && it.optString("runtimeKind") == "rpc"
        } ?: return null
        return PiTerminalContinuation.command(userId, value.deviceId, ref, session)
    }

    fun composerVoiceDraft(value: String, expectedScope: String, expectedDraft: String? = null): Boolean {
        // expectedDraft lets the caller refuse to overwrite text typed since the voice take began;
        // null skips that check.
        if (expectedScope == controlScope && state.value.draftScope != null &&
            account == accounts.state.value.account &&
            (expectedDraft == null || state.value.draft == expectedDraft)
        ) {
            mutable.update { it.copy(draft = value) }
            return true
        }
        return false
    }

    suspend fun sendVoiceTake(text: String, expectedScope: String): ManagedAgentVoiceSend.Result {
        // Refused before any attempt when the scope changed, sending is not allowed or no session
        // is bound.
        if (expectedScope != controlScope || !state.value.canSend || state.value.ref == null) {
            return ManagedAgentVoiceSend.result(false, false, false)
        }
        val operationId = UUID.randomUUID().toString()
        var delivered = false
        try {
            // Errors are swallowed, so delivered stays false and the last flag reports whether a
            // receipt exists for this operation id.
            sendExternal(text, voiceTargetId, operationId) {}
            delivered = true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Delivery stays unconfirmed; the receipt lookup below reports what is known.
        }
        return ManagedAgentVoiceSend.result(true, delivered, state.value.receipts.containsKey(operationId))
    }

    /**
     * Does nothing when sending is not allowed or both text and attachments are empty. Without a
     * bound session it first creates one at newCwd, where a null newCwd throws into the catch.
     */
    fun send(): Job = scope.launch {
        val ticket = generation
        val snapshot = state.value
        if (!snapshot.canSend || snapshot.draft.isBlank() && snapshot.attachments.isEmpty()) return@launch
        try {
            if (snapshot.ref == null) {
                open(null, requireNotNull(snapshot.newCwd)).join()
                if (state.value.ref == null) return@launch
            }
            val receipt = sendPiPrompt(snapshot.draft, snapshot.attachments, UUID.randomUUID().toString())
            // Only queued, dispatching and completed count as accepted; any other state keeps the
            // input and shows the unconfirmed message.
            check(receipt.optString("state") in setOf("queued", "dispatching", "completed"))
            // Clear only what is still unchanged since the send started.
            mutable.update { latest ->
                latest.copy(
                    draft = if (latest.draft == snapshot.draft) "" else latest.draft,
                    attachments = if (latest.attachments == snapshot.attachments) emptyList() else latest.attachments,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) {
                fail(copy("投递未确认，输入已保留，请刷新核实。", "Delivery is unconfirmed. Input is retained. Refresh to reconcile."))
            }
        }
    }
    // ---- from PiStore.10.kt
  private suspend fun sendPiPrompt(
    text: String,
    attachments: List<JSONObject>,
    operation: String,
    beforeHandoff: () -> Unit = {}
  ): JSONObject {
    // Marks busy, then builds and checks the prompt and journals it. It then shows a local echo
    // with an unconfirmed receipt, runs beforeHandoff and sends. Busy is cleared in the finally
    // block only while the ticket is current.
    val value = state.value
    check(value.canSend)
    val ref = requireNotNull(value.ref)
    val generation = this.generation
    mutable.update { it.copy(busy = true) }
    try {
      // Text attachments are appended to the message, image attachments travel separately.
      val message = text + attachments.filter { it.optString("type") == "text" }
        .joinToString("") { "\n" + it.optString("text") }
      // Text attachments are appended line by line, so "hi" with a text attachment "a" becomes
      // "hi\na".
      val images = attachments.filter { it.optString("type") == "image" }
      val prompt = JSONObject().put("message", message)
      if (images.isNotEmpty()) {
        prompt.put("images", JSONArray(images))
      }
      // The serialized prompt must not exceed 5 MiB.
      require(prompt.toString().toByteArray(Charsets.UTF_8).size <= 5242880)
      val request = JSONObject().put("prompt", prompt).put("operationId", operation)
      // The journal stores the typed text without attachments as the draft fallback for a
      // hand-back, and this happens before any echo or send.
      journal(operation, "send", request, ref, text)

      // Journaling suspends, so the ticket and ref are checked again before anything shows
      // locally.
      check(current(generation) && state.value.ref == ref)
      val local = JSONObject().put("role", "user").put("operationId", operation)
        .put("localOperation", true)
        .put("timestamp", System.currentTimeMillis())
      val content = JSONArray().put(JSONObject().put("type", "text").put("text", message))
      for (image in images) {
        content.put(image)
      }
      val entry = local.put("content", content)
        .put("detail", copy("\u672c\u673a\u63d0\u4ea4\u8bb0\u5f55", "Local submission"))
      // Flagged as a local operation, so history keeps the echo until native history contains its
      // operation id.
      mutable.update { it.copy(messages = it.messages + entry) }
      savePaper()
      receipt(operation, "unconfirmed")
      // Runs after the journal and echo and just before the rpc, so a caller learns the prompt is
      // durable before delivery.
      beforeHandoff()
      inFlight.add(operation)

      val response: JSONObject = try {
        rpc("send", request, ref)
      } finally {
        inFlight.remove(operation)
      }
      check(current(generation) && state.value.ref == ref)
      // A reply without a state field is recorded as unconfirmed.
      receipt(operation, response.optString("state", "unconfirmed"))
      return response
    } finally {
      if (current(generation)) {
        mutable.update { it.copy(busy = false) }
      }
    }
  }

  suspend fun sendExternal(
    text: String,
    target: String?,
    operationId: String,
    beforeHandoff: () -> Unit
  ): String {
    // The target must equal voiceTargetId exactly. A null, blank or outdated target throws before
    // anything is journaled.
    if (target.isNullOrBlank() || target != voiceTargetId) {
      throw IllegalStateException("Check failed.")
    }
    sendPiPrompt(text, emptyList(), operationId, beforeHandoff)
    return target
  }

  /**
   * Fire-and-forget wrapper; the result of performNow is dropped.
   */
  fun perform(kind: String, body: JSONObject = JSONObject()): Job =
    scope.launch { performNow(kind, body) }
    // ---- from PiStore.11.kt
    suspend fun respond(id: String, answer: JSONObject, expectedScope: String): Boolean {
        // Answers only while the scope matches, the state is online and the control request is
        // still listed; otherwise it returns false without sending.
        if (controlScope == expectedScope && state.value.online && state.value.controls.any { it.optString("id") == id }) {
            // Sent from the store's scope so the answer still goes out if the caller is cancelled.
            return scope.async { performNow("respond", JSONObject().put("controlRequestId", id).put("answer", answer)) }.await()
        }
        return false
    }

    /**
     * Returns true when the rpc reply arrives and, for respond, has the expected state. It returns
     * false when the ticket goes stale or any step throws. Only config is journaled, and its row
     * is removed after the reply.
     */
    private suspend fun performNow(kind: String, request: JSONObject): Boolean {
        val ticket = generation; var operationId: String? = null
        return try {
            // Every kind except respond requires canAct; respond is meant to work during setup
            // too.
            if (kind != "respond") check(state.value.canAct)
            // A cancel without an explicit operation targets the active one and throws when none
            // is active.
            if (kind == "cancel" && !request.has("expectedOperationId")) request.put("expectedOperationId", requireNotNull(state.value.activeOperationId))
            // respond goes to pendingRef first, so controls raised while a session is still
            // attaching can be answered.
            val ref = if (kind != "respond") state.value.ref else pendingRef ?: state.value.ref
            if (kind == "config") operationId = UUID.randomUUID().toString().also { request.put("operationId", it); journal(it, kind, request, ref) }
            val response = rpc(kind, request, ref) as JSONObject
            if (!current(ticket)) return false
            if (kind == "respond") {
                // Any other reply state counts as a failure, and the control stays listed.
                check(response.optString("state") == "sent_unconfirmed")
                val controlId = request.optString("controlRequestId")
                mutable.update { it.copy(controls = it.controls.filterNot { control -> control.optString("id") == controlId }, error = copy("回答已写入，等待 Pi 后续事件。", "Answer written. Waiting for subsequent Pi events.")) }
            }
            operationId?.let { removeJournal(it) }; true
        } catch (error: CancellationException) { throw error } catch (_: Exception) {
            if (current(ticket)) fail(copy("操作未确认，请刷新核实。", "The operation is unconfirmed. Refresh to reconcile."))
            false
        }
    }

    internal fun attachmentRefused(): String = copy("支持 4 MB 内的图片、文本和可提取文字的 PDF。", "Use images, UTF-8 text, or a PDF with extractable text up to 4 MB.")

    suspend fun shareableSessions(owner: String, device: String): List<JSONObject>? {
        val current = state.value
        // The live list is used only when it belongs to the same owner and device and has finished
        // loading; otherwise the disk cache is decoded. Returns null when neither exists, and
        // read-only rows are never offered.
        val sessions = if (account.userId == owner && current.active && current.deviceId == device && current.catalogLoaded) {
            current.sessions
        } else {
            ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { disk.read(owner, ManagedAgentCatalogCache.key(device)) })
        } ?: return null
        return sessions.filterNot { it.optBoolean("readOnly") }
    }

    suspend fun applyShare(text: String, files: List<Uri?>, send: Boolean, expected: KimiDraftScope?): ManagedShareResult =
        withContext(Dispatchers.Main.immediate) { applyShare(expected, files, text, send) }

    internal suspend fun readAttachment(uri: Uri, photo: Boolean = false, existing: Int = 0): JSONObject =
        withContext(Dispatchers.IO) { attachmentFrom(photo, uri, existing) }

    // Non-photo files are capped at 4 MiB; PDFs need extracted text, which this build cannot produce.
    private suspend fun attachmentFrom(photo: Boolean, uri: Uri, existing: Int): JSONObject {
        // Photos go through the photo reader. Other files are read with a 4 MiB limit, and
        // `existing` is passed on to the policy.
        val file = if (photo) ManagedAgentAttachmentReader.photo(context, uri) else ManagedAgentAttachmentReader.read(context, uri, 4 * 1024 * 1024)
        // A null item from the policy throws, with pi_pdf_text_unavailable for PDFs and
        // pi_attachment_unsupported for everything else.
        return checkNotNull(ManagedAgentAttachmentPolicy.piItem(file.name, file.mime, file.bytes, existing)) {
            if (ManagedAgentAttachmentPolicy.isPdf(file.name, file.bytes)) "pi_pdf_text_unavailable" else "pi_attachment_unsupported"
        }
    }
    // ---- from PiStore.12.kt
    // The screen's entry points; both read through readAttachment (PiStoreAttach.kt, PiStoreAttachAll.kt).
    fun attachAll(uris: List<Uri>, expectedScope: KimiDraftScope?, photosOnly: Boolean = false) = scope.launch {
        attachAll(expectedScope, uris, photosOnly)
    }

    fun attach(uri: Uri, expectedScope: KimiDraftScope?) = scope.launch { attach(expectedScope, uri) }

    /**
     * Removes one attachment only when the caller's scope equals the bound scope and the index
     * exists. For example, [a, b, c] with index 1 gives [a, c]; any mismatch leaves the state
     * unchanged.
     */
    fun removeAttachment(index: Int, expectedScope: KimiDraftScope?) = mutable.update { current ->
        val currentScope = current.draftScope ?: return@update current
        if (expectedScope == null || expectedScope != currentScope || index !in current.attachments.indices) return@update current
        current.copy(
            attachments = current.attachments.filterIndexed { candidateIndex, _ -> candidateIndex != index },
            draftScope = currentScope
        )
    }

    /**
     * Clears all attachments without any scope check.
     */
    fun removeAttachments() = mutable.update { current ->
        current.copy(attachments = emptyList(), draftScope = current.draftScope)
    }

    /**
     * Records the receipt target first, then stores a pending row. The operation body is passed as
     * a temporary file in the cache directory, and the metadata goes in the text field. Any result
     * other than Stored throws, so callers never send an operation that was not stored. The
     * temporary file is deleted in every case.
     */
    private suspend fun journal(id: String, kind: String, operation: JSONObject, session: PiSessionRef?, draft: String = "") {
        val accountValue = account
        // Throws when signed out, which open and sendPiPrompt treat as a failure to journal.
        val user = accountValue.userId ?: throw IllegalArgumentException("Required value was null.")
        val current = state.value
        mutable.update {
            it.copy(
                receiptTargets = it.receiptTargets + (id to (session?.deliveryTarget ?: channel))
            )
        }
        val metadata = JSONObject()
            .put("kind", kind)
            .put("ownerEpoch", ownerEpoch)
            .put("sessionEpoch", session?.sessionEpoch)
            .put("deviceId", current.deviceId)
            .put("channel", channel)
            .put("draft", draft)
        withContext(Dispatchers.IO) {
            val temporary = File.createTempFile("pi-operation-", ".json", context.cacheDir)
            try {
                temporary.writeText(operation.toString())
                check(
                    pending.enqueue(
                        user,
                        "pi",
                        E2EPendingSendStore.Record(
                            id = id,
                            blockId = id,
                            sessionId = session?.sessionId ?: channel,
                            cwd = "",
                            text = metadata.toString(),
                            deliveryState = "unconfirmed",
                            checkAgainAvailable = true
                        ),
                        listOf(temporary)
                    ) == E2EPendingSendStore.EnqueueResult.Stored
                )
            } finally { temporary.delete() }
        }
    }

    /**
     * Signed out means there is no store to clear, so the call returns.
     */
    private suspend fun removeJournal(id: String) {
        val user = account.userId ?: return
        withContext(Dispatchers.IO) { pending.remove(user, "pi", id) }
    }
    // ---- from PiStore.13.kt
    /**
     * Replays the signed-in user's pending "pi" sends for this device and settles each one:
     * rows from another owner epoch are concluded locally, the rest are asked about over RPC.
     */
    private suspend fun reconcile() {
        // Stops at the first stale ticket. Rows for another device or with unreadable metadata are
        // skipped, and each remaining row has its receipt target restored before it is settled.
        val user = account.userId ?: return
        val ticket = generation
        val records = withContext(Dispatchers.IO) { pending.records(user, "pi") }
        for (row in records) {
            if (!current(ticket)) return
            val body = runCatching { JSONObject(row.text) }.getOrNull()
            if (body == null || body.optString("deviceId") != state.value.deviceId) continue
            val target = PiSessionRef.deliveryTarget(row.sessionId, body.optString("sessionEpoch"))
            mutable.update { it.copy(receiptTargets = it.receiptTargets + (row.id to target)) }
            // Live requests are left alone and only marked unconfirmed.
            if (row.id in inFlight) {
                receipt(row.id, "unconfirmed")
                continue
            }
            val kind = body.optString("kind")
            // A row from another owner epoch cannot be queried, so it is concluded locally as a
            // row with no answer.
            if (body.optString("ownerEpoch") != ownerEpoch) {
                conclude(row, kind, ManagedAgentJournalPolicy.outcome(kind, false, null), ticket)
                continue
            }
            try {
                // Asks the owner about the operation on the row's own socket, either the session
                // id or the channel for control operations.
                val result = api.piRpc(
                    state.value.deviceId,
                    ownerEpoch,
                    row.sessionId,
                    "operation",
                    UUID.randomUUID().toString(),
                    JSONObject().put("operationId", row.id)
                ) { current(ticket) }
                // Returns from the whole pass, not just this row, when the ticket goes stale or
                // the operation has just become live.
                if (!current(ticket) || row.id in inFlight) return
                val remoteState = result.optString("state")
                val outcome = ManagedAgentJournalPolicy.outcome(
                    kind,
                    true,
                    remoteState.takeIf { it.isNotBlank() }
                )
                if (ManagedAgentJournalPolicy.concludes(outcome)) {
                    conclude(row, kind, outcome, ticket)
                    continue
                }
                val value = result.optString("state", "unconfirmed")
                receipt(row.id, value)
                // Non-final states keep the journal row for a later pass.
                if (value !in setOf("completed", "rejected")) continue
                // A final state for the pending setup settles it. A rejection reports not
                // dispatched. A completion either attaches the pending session through history or
                // asks the user to open it from the catalog.
                if (pendingSetup?.first == row.id) {
                    pendingSetup = null
                    if (value == "rejected") {
                        pendingRef = null
                        mutable.update {
                            it.copy(busy = false, initializing = false, error = PiOpenFailure.NOT_DISPATCHED.message)
                        }
                    } else if (pendingRef != null) {
                        history()
                    } else {
                        mutable.update { it.copy(busy = false) }
                        fail(
                            copy(
                                "会话已准备完成，请从目录明确打开。",
                                "The session is ready. Open it explicitly from the catalog."
                            )
                        )
                    }
                }
                removeJournal(row.id)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failed lookup keeps the row and shows it as unconfirmed.
                if (current(ticket)) {
                    receipt(row.id, "unconfirmed")
                }
            }
        }
    }
    // ---- from PiStore.14.kt
    private suspend fun conclude(row: E2EPendingSendStore.Record, kind: String, outcome: ManagedAgentJournalOutcome, ticket: Long) {
        // A hand-back restores the prompt only when the row targets the bound session; otherwise
        // the row stays journaled as unconfirmed. The body comes from the stored prompt when it
        // has a message, otherwise from the draft in the metadata, and whether it is written
        // depends on the current composer according to the journal policy.
        if (outcome == ManagedAgentJournalOutcome.HAND_BACK) {
            val target = state.value.receiptTargets[row.id]
            if (target != state.value.ref?.deliveryTarget) { receipt(row.id, "unconfirmed"); return }
            val saved = runCatching { JSONObject(row.text) }.getOrNull()
            val payload = withContext(Dispatchers.IO) { promptFromRow(row) }; if (!current(ticket)) return
            val body = payload?.takeIf { it.has("message") }?.optString("message") ?: saved?.optString("draft").orEmpty()
            val images = payload?.optJSONArray("images")?.objects().orEmpty()
            val current = state.value
            // The session may have moved to another delivery target while the body was loading.
            if (target != current.ref?.deliveryTarget) { receipt(row.id, "unconfirmed"); return }
            val restore = ManagedAgentJournalPolicy.restoresDraft(current.draft, current.attachments.size, body, images.size)
            if (restore && ManagedAgentJournalPolicy.writesDraft(current.draft, current.attachments.size)) {
                mutable.update { it.copy(draft = body, attachments = images) }
            }
            fail(ManagedAgentJournalPolicy.notice(restore))
        }
        // Retrying an open clears the setup only when this row still owns it.
        if (outcome == ManagedAgentJournalOutcome.RETRY_OPEN && pendingSetup?.first == row.id) {
            pendingSetup = null; pendingRef = null; mutable.update { it.copy(initializing = false) }
            fail(ManagedAgentJournalPolicy.retryOpenNotice)
        }
        // Concluded rows drop their receipt, target and active marker, then their journal row.
        mutable.update { value ->
            value.copy(
                receipts = value.receipts - row.id,
                receiptTargets = value.receiptTargets - row.id,
                activeOperationId = value.activeOperationId.takeIf { it != row.id },
            )
        }
        removeJournal(row.id)
    }

    /**
     * Replaces any running watch. Events are consumed only while the ticket is current. A stream
     * that ends or fails while current clears initializing, shows the disconnect notice and starts
     * recovery.
     */
    private fun startWatch(ticket: Long) {
        watch?.cancel()
        watch = scope.launch {
            try {
                api.piWatch(state.value.deviceId).collect { event ->
                    if (current(ticket)) consume(event)
                }
                if (current(ticket)) {
                    mutable.update { it.copy(initializing = false) }
                    fail(copy("连接中断，正在自动恢复。输入不会自动重发。", "Disconnected. Reconnecting automatically. Input is never replayed automatically."))
                    recoverObservation()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (current(ticket)) {
                    mutable.update { it.copy(initializing = false) }
                    fail(copy("连接中断，正在自动恢复。输入不会自动重发。", "Disconnected. Reconnecting automatically. Input is never replayed automatically."))
                    recoverObservation()
                }
            }
        }
    }

    // ---- from PiStore.15.kt
    fun consume(event: JSONObject) {
        // The watch's `ready` marker: events now flow, so sessions can be opened and sent to.
        if (event.optString("type") == "ready") { mutable.update { it.copy(watchReady = true) }; return }
        // Events from any other owner epoch are ignored.
        if (event.optString("ownerEpoch") != ownerEpoch) return
        val payload = event.optJSONObject("payload") ?: JSONObject()
        // Setup progress on the channel for the pending operation can fill in the result session
        // id, or start a reconcile once the operation is completed or rejected. An initializing
        // session event for that id becomes pendingRef.
        pendingSetup?.let { pending ->
            if (event.optString("sessionId") == channel && payload.optString("operationId") == pending.first && !payload.isNull("resultSessionId")) pendingSetup = pending.first to payload.getString("resultSessionId")
            if (event.optString("sessionId") == channel && payload.optString("operationId") == pending.first && payload.optString("state") in setOf("completed", "rejected")) scope.launch { reconcile() }
            if (event.optString("kind") == "session" && payload.optString("status") == "initializing") {
                PiSessionRef.parse(payload.optJSONObject("ref"))?.takeIf { it.sessionId == pendingSetup?.second }?.let { pendingRef = it }
            }
        }
        val active = pendingRef ?: state.value.ref ?: return
        // Only events for the target session and epoch with a seq above the last one pass. For
        // example, with sequence 10 an event with seq 10 is dropped and one with seq 11 is
        // applied.
        if (event.optString("sessionId") != active.sessionId || event.optString("sessionEpoch") != active.sessionEpoch || event.optLong("seq") <= sequence) return
        sequence = event.getLong("seq")
        val message = payload.optJSONObject("message") ?: payload.optJSONObject("assistantMessageEvent")?.optJSONObject("partial")
        // Replace earlier events carrying the same message, then keep only the newest events.
        val events = (state.value.events.filterNot { previous ->
            val previousPayload = previous.optJSONObject("payload")
            val previousMessage = previousPayload?.optJSONObject("message") ?: previousPayload?.optJSONObject("assistantMessageEvent")?.optJSONObject("partial")
            // An event carrying a message replaces older events for the same message key. A null
            // key never matches, so those events are all kept.
            message != null && previousMessage != null && PiPaper.messageKey(message) != null && PiPaper.messageKey(previousMessage) == PiPaper.messageKey(message)
        } + event).takeLast(MAX_PAPER_EVENTS).toMutableList()
        val liveSequences = events.map { it.optLong("seq") }.toSet()
        // Drops cached sizes for sequences no longer retained, so the map stays the size of the
        // event list.
        eventSizes.keys.retainAll(liveSequences)
        // Serialized sizes are cached per sequence number so the byte budget is cheap to recheck.
        var paperBytes = events.sumOf { retained ->
            eventSizes.getOrPut(retained.optLong("seq")) {
                retained.toString().toByteArray(Charsets.UTF_8).size
            }
        }
        // Drops the oldest events until the total is at most 16 MiB, but always keeps the newest
        // one. For example, events of 10, 5 and 3 MiB drop only the first, leaving 8 MiB.
        while (events.size > 1 && paperBytes > MAX_PAPER_BYTES) paperBytes -= eventSizes.remove(events.removeAt(0).optLong("seq")) ?: 0
        mutable.update { it.copy(events = events) }
        when (event.optString("kind")) {
            "operation" -> {
                val operation = payload.optString("operationId")
                val value = payload.optString("state")
                receipt(operation, value)
                // Dispatching marks the operation as active, and a final receipt for the active
                // operation clears it.
                if (state.value.receipts[operation] == "dispatching") mutable.update { it.copy(activeOperationId = operation) }
                else if (state.value.activeOperationId == operation && state.value.receipts[operation] in setOf("completed", "rejected")) mutable.update { it.copy(activeOperationId = null) }
            }
            "session" -> {
                // Session payload keys are merged into a copy of the configuration, so the
                // previous object is never modified in place.
                mutable.update { current ->
                    val configuration = JSONObject(current.configuration.toString())
                    payload.keys().forEach { key -> configuration.put(key, payload.get(key)) }
                    current.copy(configuration = configuration)
                }
                // A session update while attaching without a setup reloads history, which binds
                // the session once the ledger is ready.
                if (pendingRef != null && pendingSetup == null) history()
            }
            "control_sent" -> mutable.update { current ->
                val controls = current.controls.filterNot { it.optString("id") == payload.optString("requestId") }
                current.copy(controls = controls)
            }
            "native" -> {
                // Extension UI requests with one of the four methods become controls, replacing
                // any control with the same id.
                if (payload.optString("type") == "extension_ui_request" && payload.optString("method") in setOf("confirm", "select", "input", "editor")) mutable.update { current ->
                    val withoutRequest = current.controls.filterNot { it.optString("id") == payload.optString("id") }
                    current.copy(controls = withoutRequest + payload)
                }
                if (payload.optString("type") == "agent_settled") {
                    mutable.update { it.copy(activeOperationId = null) }
                    history()
                }
            }
            "closed" -> {
                // The first close after an allowed point schedules one resume of the closed
                // session through reconnect. Further closes only unbind until a completed receipt
                // or a new open allows it again.
                val session = state.value.ref?.sessionId
                val reopen = session != null && mayReopenClosed
                if (reopen) mayReopenClosed = false
                pendingRef = null
                mutable.update { current -> current.copy(busy = false, ref = null, controls = listOf(), activeOperationId = null, resumingSessionId = if (reopen) session else current.resumingSessionId) }
                bindDraft()
                if (reopen) {
                    restoreLastSession = true
                    reconnect()
                }
            }
        }
    }

    internal fun receipt(id: String, value: String) {
        // A blank id is ignored. The policy merges old and new state, and a completed merge allows
        // an automatic reopen again.
        if (id.isBlank()) return
        if (PiReceiptPolicy.merge(state.value.receipts[id], value) == "completed") mayReopenClosed = true
        mutable.update { current ->
            val merged = PiReceiptPolicy.merge(current.receipts[id], value)
            current.copy(
                receipts = current.receipts + (id to merged),
                activeOperationId = if (current.activeOperationId == id && merged in setOf("completed", "rejected")) null else current.activeOperationId,
            )
        }
    }

    fun fail(message: String) {
        // Replaces any previous message; only the latest error is shown.
        mutable.update { it.copy(error = message) }
    }

    internal fun savePaper() {
        // Skipped when signed out, without a bound ref, with a blank device or while the paper is
        // marked stale. The snapshot is taken on the calling thread, and the write happens later
        // on IO.
        val userId = account.userId ?: return
        val current = state.value
        val ref = current.ref ?: return
        if (current.deviceId.isBlank() || current.paperStale) return
        val value = JSONObject().put("messages", JSONArray(current.messages)).put("events", JSONArray(current.events)).put("ref", JSONObject().put("sessionId", ref.sessionId).put("ownerEpoch", ref.ownerEpoch).put("sessionEpoch", ref.sessionEpoch))
        // The earlier-page cursor is stored only when it belongs to the ref being saved.
        if (current.earlier.ref == ref) current.earlier.encode(value)
        val encoded = value.toString()
        val key = historyKey(ref)
        // Papers larger than 16 MiB are not written at all, so the previous archive stays.
        if (encoded.toByteArray(Charsets.UTF_8).size <= MAX_PAPER_BYTES) scope.launch(Dispatchers.IO) { disk.writeHistory(userId, current.deviceId, key, encoded) }
    }

    private companion object {
        /**
         * Limits on retained events: a count for history merges and trimming, and a byte budget
         * shared by trimming and archiving.
         */
        const val MAX_PAPER_EVENTS = 256
        const val MAX_PAPER_BYTES = 16_777_216
    }
}
