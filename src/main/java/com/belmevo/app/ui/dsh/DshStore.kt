package com.belmevo.app.ui.dsh

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.DshOperationException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import com.belmevo.app.ui.session.ManagedAgentDirectories
import com.belmevo.app.ui.share.ManagedShareResult
import com.belmevo.app.util.L10n
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns zh when L10n reports Chinese and en otherwise. Inside the store, an unqualified copy
 * with two strings resolves here and not to DshState.copy, because the update lambdas reach the
 * state through it or a named parameter.
 */
fun copy(zh: String, en: String): String = if (L10n.isZh()) zh else en

/**
 * Singleton, so every screen and view model shares one session, one journal view and one
 * generation counter.
 */
@Singleton
class DshStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    internal val pending: E2EPendingSendStore,
    val devices: AgentWorkDeviceStore,
    internal val display: AgentDisplayMode,
    @ApplicationContext internal val context: Context
) : DefaultLifecycleObserver {
    /**
     * Coroutines launched here start on the main thread, and SupervisorJob keeps one failed child,
     * such as a dead watch, from cancelling the others.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * This is the only writable copy of the state. Functions that replace it entirely (clear,
     * selectDevice) discard every field, drafts included, so they save first.
     */
    internal val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()
    /**
     * Account snapshot compared with the live account store in current(), readingPosition and
     * draft(). A mismatch makes every identity-bound result be ignored.
     */
    internal var account = accounts.state.value.account
    /**
     * Long-running observe job; it is cancelled on every reset and replaced after history loads or
     * an open completes.
     */
    private var watch: Job? = null
    /**
     * The job of the latest reconnect. A new reconnect cancels it before starting, so only one
     * connection attempt runs at a time.
     */
    private var connecting: Job? = null
    /**
     * The restore-then-reconnect job started by selectDevice; it is cancelled by clear, onStop and
     * the next selectDevice.
     */
    private var restoreJob: Job? = null
    /**
     * The one open (new or load) whose outcome is not yet confirmed. While it is set, open first
     * tries to retire it, and recoverSetup asks the computer about it after a reconnect.
     */
    private var setup: Setup? = null
    /**
     * Fence counter raised by every reset, by an owner change in reconnect and by attachResult. An
     * identity or ticket taken before the raise no longer passes current().
     */
    private var generation = 0L
    /**
     * Separate counter for catalog loads, so the results of an older catalogNow are dropped when a
     * newer one has started even under the same identity.
     */
    private var catalogRevision = 0L
    /**
     * Event model of the open conversation. Code compares it by reference (===) to notice that it
     * was replaced while a request was suspended.
     */
    internal var projection: DshProjection? = null
    /**
     * Channel id for this device selection. It is blank until selectDevice gives it a fresh random
     * value, and rpc refuses to run with a blank channel.
     */
    private var channel = ""
    internal val disk = DshPaperDisk(context)
    internal val drafts = DshDraftVault<JSONObject>()
    internal val readingPositions = DshReadPositions()
    /**
     * Debounce job for saving the snapshot after reading-position changes; each new position
     * cancels the previous wait.
     */
    private var readingSaveJob: Job? = null
    /**
     * Operation ids whose request is still running. Journal replay and reconciliation skip them so
     * a running request is never handed back or re-queried at the same moment.
     */
    private val inFlight = mutableSetOf<String>()

    init {
        // Registers for process-wide start/stop, so onStop and onStart follow the whole app going
        // to and from the background, not a single screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // distinctUntilChanged lets only real account changes reach the collector, not repeated
        // emissions of the same value.
        scope.launch { AccountFlow(accounts.state).distinctUntilChanged().collect(AccountCollector(this@DshStore)) }
        scope.launch { display.mode.collect(RouteCollector(this@DshStore)) }
        scope.launch { devices.state.collect(SelectionCollector(this@DshStore)) }
        scope.launch { state.collect(DisplayCollector(this@DshStore)) }
    }

    // ---- from DshStore.2.kt
    // Keeps the id marked as in flight for as long as the request runs.
    private suspend fun <T> flying(id: String, request: suspend () -> T): T {
        // The id stays in inFlight even if request throws or is cancelled, because the finally
        // block always removes it.
        inFlight.add(id)
        try {
            return request()
        } finally {
            inFlight.remove(id)
        }
    }

    /**
     * Returns the blocks of a send that will not be delivered to the composer. Text blocks are
     * joined with newlines to form the draft, and every other block becomes an attachment. The
     * journal policy decides whether the current draft may be overwritten. In all cases the
     * receipt, queue entry and journal record for id are dropped.
     */
    private suspend fun handBack(id: String, blocks: List<JSONObject>, owner: String) {
        // Example: blocks [text "a", image, text "b"] give the draft "a\nb" and one attachment.
        val text = blocks.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
        val attachments = blocks.filter { it.optString("type") != "text" }
        val value = state.value
        val restoresDraft = ManagedAgentJournalPolicy.restoresDraft(value.draft, value.attachments.size, text, attachments.size)
        if (restoresDraft && ManagedAgentJournalPolicy.writesDraft(value.draft, value.attachments.size)) {
            mutable.update { it.copy(draft = text, attachments = attachments) }
            // The replaced draft is written to the vault right away so the restored text survives
            // a restart.
            saveDraft()
        }
        // The receipt is dropped from the projection too, otherwise the next publish would merge
        // it back into state.receipts.
        projection?.forgetReceipt(id)
        mutable.update {
            it.copy(
                receipts = it.receipts - id,
                queuedOperationIds = it.queuedOperationIds - id,
                notice = ManagedAgentJournalPolicy.notice(restoresDraft)
            )
        }
        // The journal entry is removed last, after the state no longer refers to the operation.
        removeJournal(id, owner)
    }

    fun enter() { display.setDsh(true) }

    /**
     * Hides the screen mode and then fully resets the store; clear saves the draft and snapshot
     * first.
     */
    fun exit() {
        display.setDsh(false)
        clear()
    }

    /**
     * Snapshot of who and what a command targets, including the current generation. A blank user
     * id is stored as an empty string, and current() then rejects it.
     */
    internal fun identity() = state.value.let {
        DshCommandIdentity(account.userId.orEmpty(), it.deviceId, it.ownerEpoch, it.sessionId, generation)
    }

    /**
     * True only while the identity still matches, the account has not changed, a user is signed in
     * and the store is active. Callers check it after every suspension point before touching
     * state.
     */
    internal fun current(value: DshCommandIdentity) =
        value.matches(identity()) && account == accounts.state.value.account &&
            account.userId != null && state.value.active

    /**
     * Same test keyed only by the generation number, used before a device's owner epoch and
     * session are known.
     */
    internal fun current(fence: Long) =
        fence == generation && account == accounts.state.value.account &&
            account.userId != null && state.value.active

    val controlScope: DshCommandIdentity
        get() = identity()

    /**
     * Encodes the draft scope of what is on screen. The session may be blank, so a voice target
     * can point at a device's draft that has no conversation yet.
     */
    val voiceTargetId: String
        get() = DshVoiceTarget.encode(DshDraftScope(account.userId.orEmpty(), state.value.deviceId, state.value.ownerEpoch, state.value.sessionId))

    /**
     * saveDraft and savePaper read state.value, so they run before the state is replaced. Raising
     * generation makes in-flight work from the old selection fail current().
     */
    internal fun clear() {
        saveDraft(); savePaper()
        readingSaveJob?.cancel()
        generation += 1; watch?.cancel(); connecting?.cancel(); restoreJob?.cancel(); watch = null; projection = null; setup = null; channel = ""
        mutable.value = DshState()
    }

    /**
     * Unlike clear, this keeps the conversation on screen. It saves, invalidates all running work
     * through generation and marks the store offline. Queued ids are emptied because they are only
     * refreshed while observing.
     */
    override fun onStop(owner: LifecycleOwner) { saveDraft(); savePaper(); readingSaveJob?.cancel(); generation += 1; watch?.cancel(); connecting?.cancel(); restoreJob?.cancel(); projection?.invalidate(); mutable.update { it.copy(online = false, queuedOperationIds = emptySet()) } }
    /**
     * Only an active store reconnects on return to the foreground; a cleared store stays idle.
     */
    override fun onStart(owner: LifecycleOwner) { if (state.value.active) reconnect() }

    /**
     * A no-op until bindDraft has set a draft scope, so nothing is saved before the owner epoch
     * and device are known.
     */
    internal fun saveDraft() {
        val value = state.value
        value.draftScope?.let { drafts.save(it, DshDraft(value.draft, value.attachments)) }
    }
    // ---- from DshStore.3.kt
    private fun bindDraft(prior: DshDraftScope? = null) {
        val current = state.value
        // The takeIf returns null unless both epoch and device are set, so the draft scope is null
        // until reconnect has learned the owner epoch.
        val scope = account.userId
            ?.takeIf { _ -> current.ownerEpoch.isNotBlank() && current.deviceId.isNotBlank() }
            ?.let {
                DshDraftScope(
                    it,
                    current.deviceId,
                    current.ownerEpoch,
                    current.sessionId.takeIf(String::isNotBlank)
                )
            }
        // prior is only passed by attachResult for a new conversation, so text typed before
        // creating it moves into the new conversation's slot.
        prior?.takeIf { _ -> scope != null }?.let {
            drafts.promote(it, scope ?: return)
        }
        // A scope with nothing stored yields an empty DshDraft, which clears the composer.
        val saved = scope?.let(drafts::load) ?: DshDraft()
        mutable.update {
            it.copy(
                draftScope = scope,
                draft = saved.text,
                attachments = saved.attachments
            )
        }
    }

    fun chooseDevice(device: String) {
        // If the device store refuses the selection, a generic error is shown and the current
        // device stays.
        if (!devices.selectComputer(device, account)) {
            fail()
            return
        }
        // Picking the device already shown does not reset the session.
        if (state.value.deviceId != device) selectDevice(device)
    }

    /**
     * Resets everything for the new device like clear, but stays active, gets a fresh channel id
     * and starts restore, then reconnect. The returned job lets callers wait for the whole
     * sequence.
     */
    fun selectDevice(device: String): Job {
        // A blank device id throws IllegalArgumentException at once, before anything is saved or
        // reset.
        require(device.isNotBlank())
        saveDraft()
        savePaper()
        readingSaveJob?.cancel()
        generation += 1
        watch?.cancel()
        connecting?.cancel()
        restoreJob?.cancel()
        projection = null
        setup = null
        channel = "dsh-channel:${UUID.randomUUID()}"
        // The generation after the raise is the fence for this selection; any later reset makes
        // the steps below stop.
        val ticket = generation
        // busy stays true until reconnect resets it, so the composer cannot act while the snapshot
        // and catalog are restored.
        mutable.value = DshState(active = true, busy = true, deviceId = device)
        return scope.launch {
            // The saved snapshot is loaded first so cached messages are visible while the network
            // steps run.
            restorePaper(ticket)
            if (current(ticket)) restoreCatalog(ticket)
            // join makes the returned job finish only after the connection attempt completes.
            if (current(ticket)) reconnect().join()
        }.also { restoreJob = it }
    }

    /**
     * Opens one conversation on one device for an external caller and reports whether it really
     * became the open, actionable conversation. stillCurrent lets the caller drop out between
     * steps.
     */
    suspend fun openTarget(
        device: String,
        session: String,
        expectedAccount: String,
        stillCurrent: () -> Boolean
    ): Boolean {
        // The account check comes first: a target for a different signed-in user is never opened.
        if (account.userId != expectedAccount || !stillCurrent()) return false
        display.setDsh(true)
        mutable.update { it.copy(busy = true) }
        // selectDevice resets state and reconnects, so the session list read below comes from that
        // device's catalog.
        selectDevice(device).join()
        if (account.userId != expectedAccount || !stillCurrent() || state.value.deviceId != device) {
            return false
        }
        // Exactly one catalog row must match. If there is none or there are duplicates, the call
        // returns false.
        val target = state.value.sessions
            .singleOrNull { item -> item.optString("sessionId") == session }
            ?: return false
        open(target, target.optString("cwd")).join()
        // All conditions are checked again after open, because any of them may have changed while
        // it was suspended.
        return stillCurrent() &&
            account.userId == expectedAccount &&
            state.value.deviceId == device &&
            state.value.sessionId == session &&
            state.value.canAct
    }

    // ---- from DshStore.4.kt
    fun reconnect(): Job {
        // The raise stops any observe or history call from the previous connection, whose
        // identities now fail current().
        generation += 1
        connecting?.cancel()
        watch?.cancel()
        projection?.invalidate()
        // Events are cleared from state, but the projection is only invalidated, so a later
        // history call can reuse its sequence numbers.
        mutable.update {
            it.copy(
                online = false,
                busy = false,
                events = emptyList(),
            )
        }
        val ticket = generation
        val job = scope.launch {
            try {
                // A failed check throws IllegalStateException and goes to the catch below like any
                // other failure.
                check(state.value.active && state.value.deviceId.isNotBlank())
                val response = api.dshStatus(state.value.deviceId)
                val selected = response.optJSONObject("selected") ?: error("dsh_unavailable")
                // The status reply is ignored if another reconnect or reset happened during the
                // request.
                if (!current(ticket)) return@launch
                // Capabilities count only when the host reports serviceReady, so a host that is
                // not ready fails the protocol check below.
                val capabilities = selected.optJSONObject("capabilities").takeIf {
                    selected.optBoolean("serviceReady")
                }
                check(capabilities?.optInt("dshProtocol") == 1)
                val epoch = selected.getString("ownerEpoch")
                check(epoch.isNotBlank())
                saveDraft()
                // The first epoch seen after selecting a device is not an owner change, because
                // the old epoch is still blank.
                val ownerChanged = state.value.ownerEpoch.isNotBlank() &&
                    state.value.ownerEpoch != epoch
                if (ownerChanged) {
                    // Another host owner took over: drop the old session state.
                    projection = null
                    setup = null
                    // The second raise drops everything tied to the old owner. From here this
                    // job's ticket no longer passes current(), so later steps check boundIdentity
                    // instead.
                    val invalidatedGeneration = generation + 1
                    generation = invalidatedGeneration
                    // The conversation to reopen is the open session, or else one already waiting
                    // to be resumed. If both are blank it is null, and the user is told to reopen
                    // manually.
                    val previousConversation = state.value.sessionId.ifBlank {
                        state.value.resumingSessionId.orEmpty()
                    }.ifBlank { null }
                    mutable.update {
                        it.copy(
                            ownerEpoch = epoch,
                            sessionId = "",
                            controls = emptyList(),
                            resumingSessionId = previousConversation,
                            error = if (previousConversation == null) {
                                copy(
                                    "电脑连接已更换，请重新打开会话。旧输入不会自动发送",
                                    "Computer connection changed. Reopen the conversation; previous input will not be sent automatically.",
                                )
                            } else {
                                null
                            },
                        )
                    }
                } else {
                    mutable.update {
                        it.copy(
                            ownerEpoch = epoch,
                            error = null,
                        )
                    }
                }
                mutable.update {
                    it.copy(
                        conditionalCancel = capabilities?.optBoolean("conditionalCancel") == true,
                    )
                }
                // The draft scope is rebuilt with the owner epoch learned above, which may switch
                // the composer to a different stored draft.
                bindDraft()
                // Taken after bindDraft and any generation raise, so it is the identity every
                // later step in this job is measured against.
                val boundIdentity = identity()
                val deviceId = boundIdentity.device
                api.dshPrepareChannel(deviceId, channel)
                if (!current(boundIdentity)) return@launch
                mutable.update {
                    it.copy(
                        online = true,
                    )
                }
                // The journal is replayed before the catalog and setup recovery, because it is
                // what fills setup and pending send receipts.
                restoreJournal()
                if (!current(boundIdentity)) return@launch
                catalogNow()
                if (!current(boundIdentity)) return@launch
                recoverSetup()
                // A successful reopen returns early, since open has already loaded history and
                // started its own watch.
                if (reopenResuming()) return@launch
                // History is fetched only when a conversation is open; on a bare device the
                // catalog is all there is to show.
                if (state.value.sessionId.isNotBlank()) historyNow()
                val watchIdentity = identity()
                if (!current(watchIdentity)) return@launch
                // observe runs as its own job so it can outlive this connection job and be
                // cancelled separately.
                watch = scope.launch { reconnectObserve(watchIdentity) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so a cancelled attempt never shows the disconnected
                // message.
                throw e
            } catch (_: Exception) {
                if (current(ticket)) {
                    disconnected(
                        copy(
                            "DeepSeek Harness 尚未连接。请在电脑端连接官方 Host 后刷新",
                            "DeepSeek Harness is unavailable. Connect the official Host on your computer, then refresh.",
                        ),
                    )
                }
            }
        }
        connecting = job
        return job
    }
    // ---- from DshStore.5.kt
    internal suspend fun observe(ticket: DshCommandIdentity) {
        val identity = ticket
        // Reset by the collector on every "ready" event.
        val attempt = Ref.IntRef()
        while (current(identity)) {
            try {
                // Normal completion of the stream is turned into an exception so it goes through
                // the same back-off as a failure.
                api.dshWatch(identity.device).collect(DshStoreObserveCollector(this, identity, attempt))
                throw IllegalStateException("dsh_stream_closed")
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                // The stream ended or failed: back off, then probe the computer before watching again.
                if (!current(identity)) break
                disconnected(copy("连接中断，正在恢复观察；输入不会重发", "Disconnected. Restoring observation; input will not be replayed."))
                // The attempt count grows on each consecutive failure; a null delay from the
                // policy means no more automatic retries.
                attempt.element++
                val automaticDelay = DshRecoveryPolicy.retryDelay(attempt.element)
                if (automaticDelay == null) {
                    disconnected(
                        copy("电脑暂时不可用，已加载的消息仍可阅读，请稍后刷新", "The computer is unavailable. Loaded messages remain readable; refresh later."),
                    )
                    break
                }
                delay(automaticDelay)
                // A failed status probe gives null, which skips the online update; the loop then
                // tries the stream again.
                val status = try {
                    api.dshStatus(identity.device).optJSONObject("selected")
                } catch (cause: CancellationException) {
                    throw cause
                } catch (statusError: Exception) {
                    null
                }
                if (!current(identity)) break
                if (status?.optBoolean("serviceReady") == true) {
                    val nextOwner = status.optString("ownerEpoch")
                    // A new owner epoch makes this identity useless, so reconnect rebuilds state
                    // and this loop ends.
                    if (nextOwner != identity.ownerEpoch) { reconnect(); break }
                    // The same owner and a ready service put the store back online before the
                    // stream is watched again.
                    mutable.update { it.copy(online = true) }
                }
            }
        }
    }

    /**
     * Tries once to reopen the conversation that was open before an owner change. It returns true
     * only if that conversation became the open one. It does nothing while another conversation,
     * an open or a busy step is in progress.
     */
    private suspend fun reopenResuming(): Boolean {
        val target = state.value.resumingSessionId ?: return false
        if (state.value.sessionId.isNotBlank() || setup != null || state.value.busy) return false
        val known = state.value.sessions.firstOrNull { it.optString("sessionId") == target }
        // The working directory comes from the freshly loaded catalog. A conversation missing from
        // it, or listed without a cwd, cannot be reopened automatically.
        val cwd = known?.optString("cwd").orEmpty()
        if (cwd.isBlank()) {
            mutable.update {
                it.copy(
                    error = copy("无法自动重新打开这个会话，请从列表打开", "This conversation could not be reopened automatically. Open it from the list."),
                    resumingSessionId = null,
                )
            }
            return false
        }
        // known is never null here, because a blank cwd has already returned.
        open(known ?: JSONObject().put("sessionId", target), cwd).join()
        val reopened = state.value.sessionId == target
        // A failure while still online clears the request so it is not tried forever. Going
        // offline keeps it for the next reconnect.
        if (!reopened && state.value.online) {
            mutable.update { it.copy(resumingSessionId = null) }
        }
        return reopened
    }

    /**
     * Invalidates the projection so the next history load starts fresh, and clears busy so the
     * user can act again once online.
     */
    private fun disconnected(message: String) {
        projection?.invalidate()
        mutable.update { it.copy(
            online = false, busy = false, error = message,
        ) }
    }

    /**
     * Sends one request for the current identity and returns the response, or throws. Channel
     * requests (catalog, listdir, open, operation lookup during recovery) go to originalChannel or
     * the store channel. All other requests go to the open session id. A precondition failure
     * throws IllegalStateException before anything is sent.
     */
    internal suspend fun rpc(kind: String, payload: JSONObject = JSONObject(), onChannel: Boolean = false, requestId: String = UUID.randomUUID().toString(), originalChannel: String? = null, beforeHandoff: () -> Unit = {}): JSONObject {
        val expected = identity()
        val channel = if (onChannel) originalChannel ?: this.channel else expected.session
        check(current(expected) && state.value.online && !expected.ownerEpoch.isBlank() && !channel.isBlank())
        // The last lambda lets the API call recheck currency while the request is running.
        val response = api.dshRpc(expected.device, expected.ownerEpoch, channel, kind, requestId, payload, beforeHandoff) { current(expected) }
        // An identity change during the call turns any result into a cancellation, so callers skip
        // their state updates through their cancellation branch.
        if (!current(expected)) throw CancellationException()
        return response
    }

    /**
     * Public catalog refresh: a failure shows a generic error only if the session is still the one
     * that asked.
     */
    fun catalog(): Job = scope.launch {
        val identity = identity()
        try {
            catalogNow()
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            if (current(identity)) fail()
        }
    }
    // ---- from DshStore.6.kt
    private suspend fun catalogNow() {
        // Loads every catalog page and publishes it only if neither the identity nor a newer
        // catalog load has replaced this one. The local generation shadows the field and holds
        // this load's catalog number.
        val origin = identity()
        val generation = ++catalogRevision
        val rows = DshCatalog.collect(
            isCurrent = { catalogNowStillCurrent(origin, generation) },
        ) { cursor ->
            rpc(
                "catalog",
                JSONObject().apply { cursor?.let { put("cursor", it) } },
                onChannel = true,
            )
        }
        if (!catalogNowStillCurrent(origin, generation)) return
        mutable.update { it.copy(sessions = rows, sessionsFromCache = false, catalogLoaded = true) }
        // Written only after the full catalog is collected, so a partial list never replaces the cached one.
        val user = account.userId ?: return
        val blob = ManagedAgentCatalogCache.encode(rows)
        // The cache write is launched and not awaited, so the catalog is visible before it reaches
        // disk.
        scope.launch(Dispatchers.IO) { disk.write(user, ManagedAgentCatalogCache.key(origin.device), blob) }
    }
    private fun catalogNowStillCurrent(
        origin: DshCommandIdentity,
        generation: Long,
    ): Boolean = current(origin) && generation == catalogRevision
    /** Shows the cached catalog for the current device while the live session list is still empty. */
    private suspend fun restoreCatalog(device: Long) {
        val user = account.userId ?: return
        val key = state.value.deviceId
        val rows = ManagedAgentCatalogCache.decode(
            withContext(Dispatchers.IO) { disk.read(user, ManagedAgentCatalogCache.key(key)) },
        ) ?: return
        // The cache is applied only while the live list is still empty, so it never overwrites a
        // catalog that arrived first.
        if (current(device) && state.value.deviceId == key && state.value.sessions.isEmpty()) {
            mutable.update { it.copy(sessions = rows, sessionsFromCache = true) }
        }
    }
    // ---- from DshStore.7.kt
    // Starts a new session, or loads the given one. The operation is journaled first so that
    // a rejected or interrupted open can be cleaned up afterwards.
    fun open(session: JSONObject?, cwd: String): Job {
        val expected = identity()
        return scope.launch {
        // An open is ignored while offline, busy, stale or without a cwd. A previous setup that is
        // still in flight blocks a new open; one that is not in flight has its journal entry
        // dropped first.
        if (!current(expected) || !state.value.online || state.value.busy || cwd.isBlank()) return@launch; setup?.let { previous ->
            if (previous.id in inFlight) return@launch
            removeJournal(previous.id, expected.account)
            if (!current(expected)) return@launch
            setup = null
            mutable.update { it.copy(setupPending = false) }
        }; mutable.update { it.copy(busy = true) }
        val id = UUID.randomUUID().toString()
        // This admission handles the remote handoff; its failureState answer decides below whether
        // a failure counts as rejected.
        val ticket = DshMutationAdmission(id)
        // The identity the cleanup checks against; replaced once the result is attached.
        var completed = expected
        try {
        // The journal entry must be stored before the request goes out; if storage fails, nothing
        // is sent.
        if (!journal(id, if (session == null) "new" else "load", channel)) {
            throw IllegalStateException("dsh_storage_unavailable")
        }
        if (!current(expected)) { removeJournal(id, expected.account); return@launch }
        // Recording setup lets recoverSetup ask about this id on its original channel if the app
        // stops before the reply arrives.
        setup = Setup(id, channel, expected.ownerEpoch, session == null)
        mutable.update { it.copy(setupPending = true) }; val payload = JSONObject().put("cwd", cwd)
            .put("operationId", id).apply { session?.let { put("nativeSessionId", it.getString("sessionId")) } }
        // flying puts the id in inFlight, so journal replay during the request does not treat it
        // as abandoned.
        val response = flying(id) { openResult(session, payload, id, ticket) }
        attachResult(response, session == null); completed = identity()
        // Removed under the account of the new identity, which normally equals the old one unless
        // the account switched meanwhile.
        removeJournal(id, completed.account)
        if (!current(completed)) return@launch
        // Only a loaded conversation has an archive to page in; a new one starts empty.
        if (session != null) restoreArchivedPaper(completed)
        if (!current(completed)) return@launch
        setup = null
        mutable.update { it.copy(setupPending = false) }
        historyNow()
        // The watch starts from an identity taken after history loaded, and only if that is still
        // current.
        if (current(completed)) { val latest = identity(); watch = scope.launch { observeOpened(latest) } } }
        catch (error: CancellationException) {
            // On cancellation the journal is dropped only for a rejected operation, otherwise it
            // stays for reconciliation. NonCancellable lets that IO finish even though the
            // coroutine is already cancelled.
            if (ticket.failureState(false) == "rejected")
                withContext(NonCancellable) { removeOpenJournal(id, expected) }
            throw error
        } catch (error: Exception) {
            // Only a rejection confirmed by the admission drops the journal and setup. Any other
            // failure keeps them, so fail shows the unconfirmed message while setupPending is
            // still true.
            val rejected = ticket.failureState(error is DshOperationException && error.definitivelyRejected) == "rejected"
            if (rejected) removeJournal(id, expected.account)
            // If the identity changed, failure handling stops here; the new state belongs to
            // whatever reset it.
            if (!current(completed)) return@launch
            if (rejected) { setup = null; mutable.update { it.copy(setupPending = false) } }
            fail(error); return@launch
        } finally { if (current(completed)) mutable.update { it.copy(busy = false) } }
        }
    }
    // ---- from DshStore.8.kt
    private fun attachResult(obj: JSONObject, isNew: Boolean) {
        val ref = obj.getJSONObject("ref")
        check(ref.getString("ownerEpoch") == mutable.value.ownerEpoch)
        val id = ref.getString("sessionId")
        check(id.isNotBlank())
        // The old scope is captured before saveDraft and bindDraft change it, so a new
        // conversation can take the text typed before it existed.
        val promote = mutable.value.draftScope
        saveDraft()
        // The generation raise invalidates every identity taken before the session id was set,
        // including any running observe.
        generation++
        watch?.cancel()
        projection = DshProjection(id, ref.getString("ownerEpoch"))
        mutable.update {
            it.copy(
                sessionId = id,
                observationReady = false,
                events = emptyList(),
                controls = emptyList(),
                configuration = obj.optJSONObject("configuration") ?: JSONObject(),
                submissions = emptyList(),
                receipts = emptyMap(),
                activeOperationId = null,
                queuedOperationIds = emptySet(),
            )
        }
        // Only a newly created conversation inherits the pre-open draft; a loaded one keeps its
        // own stored draft.
        bindDraft(if (isNew) promote else null)
    }

    /**
     * Public history refresh that also starts observing if no watch is running and the store is
     * online.
     */
    fun history() = scope.launch {
        val ticket = identity()
        try {
            historyNow()
            // The live watch is started once and only while online.
            if (watch?.isActive == true || !mutable.value.online) return@launch
            val stream = identity()
            watch = scope.launch { historyTicket(stream) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(ticket)) fail(e)
        }
    }

    /**
     * Fetches history for the open projection and merges it. Only events after lastSeq are asked
     * for once some exist. It throws if the projection was replaced during the call or refuses the
     * reply. On success the state is published, pending sends reconciled and the snapshot saved.
     */
    internal suspend fun historyNow() {
        val current = projection ?: return
        val params = JSONObject()
        if (current.lastSeq > 0) params.put("sinceSeq", current.lastSeq)
        val obj = rpc("history", params) as JSONObject
        // Throwing here stops reconcileSends and savePaper from acting on history that belongs to
        // another projection.
        if (current !== projection || !current.restore(obj)) throw IllegalStateException("dsh_history_stale")
        publish()
        reconcileSends()
        savePaper()
    }

    /**
     * Loads up to 240 events before the earliest one held; a null beforeSeq means there is nothing
     * older to load.
     */
    fun older() = scope.launch {
        val ticket = identity()
        val current = projection ?: return@launch
        val before = current.beforeSeq ?: return@launch
        try {
            val obj = JSONObject().put("beforeSeq", before).put("limit", 240)
            val older = rpc("history", obj) as JSONObject
            // The page is applied only if the projection is still the same object and accepts it;
            // otherwise it is dropped without an error.
            if (current(ticket) && current === projection && current.page(older)) {
                publish()
                savePaper()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(ticket)) fail(e)
        }
    }

    /**
     * Merges an incoming state into the known receipt and returns the result. The projection may
     * override it, and that value is the one stored and returned.
     */
    internal fun recordReceipt(id: String, incoming: String): String {
        val diagnostic = mutable.value.receipts[id]
        var receipt = DshReceipt.merge(diagnostic, incoming)
        projection?.let { current -> current.recordReceipt(id, receipt)?.also { receipt = it } }
        mutable.update { it.copy(receipts = it.receipts + (id to receipt)) }
        return receipt
    }

    /**
     * Copies the projection into state. Optimistic submissions are dropped once an event shows the
     * same operation id as a user message. Receipts are merged, with the projection's value
     * winning for a shared id.
     */
    internal fun publish() {
        val current = projection ?: return
        // Example: a user_message_chunk event with operationId "op1" removes the submission for
        // "op1", while submissions for other ids stay visible.
        val aggregates = current.events.mapNotNull {
            it.optJSONObject("payload")
                ?.optJSONObject("notification")
                ?.optJSONObject("update")
                ?.takeIf { update -> update.optString("sessionUpdate") == "user_message_chunk" }
                ?.optString("operationId")?.takeIf(String::isNotBlank)
        }.toSet()
        mutable.update { state ->
            state.copy(
                observationReady = current.observationReady,
                activeOperationId = current.activeOperationId,
                queuedOperationIds = current.queuedOperationIds,
                configuration = current.configuration,
                events = current.events,
                submissions = state.submissions.filterNot { it.optString("operationId") in aggregates },
                receipts = state.receipts + current.receipts,
                hasMoreBefore = current.hasMoreBefore,
                historyComplete = current.historyComplete,
                controls = current.controls,
            )
        }
    }

    /**
     * A typed change is applied only to the draft scope the composer was showing, and only for the
     * same account; anything else is ignored.
     */
    fun draft(value: String, expected: DshDraftScope?) {
        val current = expected ?: return
        if (current != mutable.value.draftScope || account != (accounts.state.value as AccountSubscriptionState).account) return
        mutable.update { it.copy(draft = value) }
        saveDraft()
    }

    fun composerVoiceDraft(
        value: String,
        expected: DshCommandIdentity,
        expectedDraft: String? = null,
    ): Boolean {
        // When expectedDraft is given, the write succeeds only if the draft still equals it, so
        // dictation does not overwrite text typed meanwhile.
        if (!current(expected) || mutable.value.draftScope == null || expectedDraft != null && mutable.value.draft != expectedDraft) return false
        mutable.update { it.copy(draft = value) }
        saveDraft()
        return true
    }

    // Appends dictated text to the stored draft of the decoded target, which need not be the open conversation.
    suspend fun appendVoiceDraft(text: String, target: String) = withContext(Dispatchers.Main.immediate) {
        // Returns false for a signed-out user, a changed account or a target that does not decode
        // for this user.
        val actor = account.userId ?: return@withContext false
        if (account != (accounts.state.value as AccountSubscriptionState).account) return@withContext false
        val decoded = DshVoiceTarget.decode(target, actor) ?: return@withContext false
        // The on-screen draft is saved first so the load below sees its latest text before
        // appending.
        saveDraft()
        val current = drafts.load(decoded)
        val next = current.copy(
            text = current.text.let { it + if (it.isBlank()) text else "\n$text" },
        )
        drafts.save(decoded, next)
        // If the target is the draft on screen, the composer shows the appended text too.
        if (decoded == mutable.value.draftScope) {
            mutable.update { it.copy(draft = next.text) }
            savePaper()
        }
        true
    }
    // ---- from DshStore.9.kt
    fun send(expected: DshDraftScope?): Job = scope.launch {
        val value = state.value
        if (expected == null || expected != value.draftScope || !value.canAct || value.busy ||
            value.draft.isBlank() && value.attachments.isEmpty()
        ) {
            return@launch
        }
        val identity = identity()
        val res = UUID.randomUUID().toString()
        val parts = JSONArray()
        // The text block goes first, followed by the attachments in their order.
        if (value.draft.isNotEmpty()) {
            parts.put(JSONObject().put("type", "text").put("text", value.draft))
        }
        for (attachment in value.attachments) {
            parts.put(attachment)
        }
        mutable.update { it.copy(busy = true) }
        try {
            val status = dispatchSend(res, parts)
            // Only a receipt the host accepted clears the composer; an unconfirmed or rejected
            // send leaves the input in place.
            if (current(identity) && status in setOf("queued", "dispatching", "handedOff", "completed")) {
                // Only remove what was sent; text or attachments added meanwhile are kept.
                mutable.update {
                    it.copy(
                        draft = if (it.draft == value.draft) "" else it.draft,
                        attachments = if (it.attachments.take(value.attachments.size) == value.attachments) {
                            it.attachments.drop(value.attachments.size)
                        } else {
                            it.attachments
                        }
                    )
                }
                saveDraft()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(identity)) {
                fail(e)
            }
        } finally {
            if (current(identity)) {
                mutable.update { it.copy(busy = false) }
            }
            // The snapshot is saved even after a failure, so the receipt and submission survive a
            // restart.
            savePaper()
        }
    }

    // ---- from DshStore.10.kt
    // Journals the send, hands it to the remote call and settles the receipt; a
    // definitively rejected send drops its journal entry.
    private suspend fun dispatchSend(
        operationId: String,
        blocks: JSONArray,
        beforeHandoff: () -> Unit = {},
    ): String {
        val owner = identity()
        // Blocks over the payload limit throw IllegalArgumentException before anything is
        // journaled.
        require(DshPayloadLimit.accepts(blocks)) { "dsh_unsupported_attachment" }
        check(journal(operationId, "send", owner.session, blocks)) { "dsh_storage_unavailable" }
        // If the identity changed while the journal was written, the entry is removed and the send
        // becomes a cancellation.
        if (!current(owner)) { removeJournal(operationId, owner.account); throw CancellationException() }
        // The receipt is unconfirmed from the start, so the composer and error messages treat the
        // send as in doubt until the host answers.
        recordReceipt(operationId, "unconfirmed")
        val token = DshMutationAdmission(operationId)
        return try {
            // Marked in flight for the whole request so journal replay and reconcileSends leave it
            // alone.
            val response = flying(operationId) {
                rpc("send", JSONObject().put("operationId", operationId).put("blocks", blocks), requestId = operationId, beforeHandoff = {
                    token.handoff()
                    // Adds the submission once; an entry with the same operation id is kept as is.
                    mutable.update { snapshot -> if (snapshot.submissions.any { it.optString("operationId") == operationId }) snapshot else snapshot.copy(
                        submissions = snapshot.submissions + JSONObject().put("operationId", operationId).put("blocks", blocks).put("sentAt", System.currentTimeMillis()),
                    ) }
                    savePaper()
                    beforeHandoff()
                },
            ) }
            // A reply without a state counts as unconfirmed.
            val receipt = recordReceipt(operationId, response.optString("state", "unconfirmed"))
            // Settled operations need no reconciliation, so their journal entry is removed;
            // anything else keeps it.
            if (receipt in setOf("completed", "rejected")) removeJournal(operationId)
            when (receipt) { "rejected" -> throw DshOperationException(response.optString("error", "dsh_rejected"), "rejected"); "unconfirmed" -> error("dsh_delivery_unconfirmed"); else -> receipt }
        } catch (error: Exception) {
            // The rejection or unconfirmed error thrown just above is caught here too, and the
            // admission decides the outcome from whether the error was a definitive rejection.
            val outcome = token.failureState(error is DshOperationException && error.definitivelyRejected)
            if (outcome == "rejected") withContext(NonCancellable) { removeJournal(operationId, owner.account) }
            // If the outcome maps to an accepted state, it is returned as success instead of the
            // error being thrown.
            if (current(owner)) recordReceipt(operationId, outcome).takeIf { it in setOf("queued", "dispatching", "handedOff", "completed") }?.let { return it }
            throw error
        }
    }

    // ---- from DshStore.11.kt
    // Sends text to the voice target; an operation that is already pending or has a receipt
    // is only confirmed with the server instead of being sent again.
    suspend fun sendExternal(
        text: String,
        target: String?,
        operationId: String,
        beforeHandoff: () -> Unit,
    ): String = withContext(Dispatchers.Main.immediate) {
        val identity = identity()
        // The target must be this store's current voice target, and the store must be able to act
        // and not be busy.
        check(target != null && target == voiceTargetId && state.value.canAct && !state.value.busy)
        val existing: E2EPendingSendStore.Record? = withContext(Dispatchers.IO) {
            existingRecord(identity, operationId)
        }
        // The journal lookup suspends, so identity and target are checked again afterwards.
        check(current(identity) && target == voiceTargetId)
        if (existing != null || state.value.receipts.containsKey(operationId)) {
            val operation = rpc("operation", JSONObject().put("operationId", operationId))
            check(operation.optString("state") in setOf("queued", "dispatching", "handedOff", "completed")) {
                "dsh_delivery_unconfirmed"
            }
            return@withContext target
        }
        mutable.update { it.copy(busy = true) }
        try {
            val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", text))
            // A new operation goes through the same journaled path as a composer send.
            dispatchSend(operationId, blocks, beforeHandoff)
            target
        } finally {
            // busy is cleared even when the send throws, as long as the state is still current.
            if (current(identity)) mutable.update { it.copy(busy = false) }
        }
    }

    /**
     * Answers one pending control request and returns true only if the host accepted it. On a
     * failure the projection is invalidated and republished, so the next history load rebuilds the
     * control list.
     */
    suspend fun respond(id: String, answer: JSONObject, expected: DshCommandIdentity): Boolean {
        if (!current(expected) || !state.value.canAct) return false
        // Only a request id listed in the current controls can be answered.
        if (state.value.controls.none { control -> control.optString("requestId") == id }) return false
        return try {
            val result = rpc("respond", JSONObject().put("controlRequestId", id).put("answer", answer))
            if (!current(expected)) return false
            check(result.optBoolean("accepted"))
            // The answered control is removed locally at once instead of waiting for history.
            projection?.retireControl(id)
            publish()
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(expected)) {
                projection?.invalidate()
                publish()
                fail(e)
            }
            false
        }
    }

    fun cancel(operationId: String?, expected: DshCommandIdentity): Job = scope.launch { cancelOperation(operationId, expected) }

    fun cancelQueued(operationId: String, expected: DshCommandIdentity): Job = scope.launch { cancelQueuedOperation(operationId, expected) }

    /**
     * Changes one configuration value and then reloads history so state.configuration reflects
     * what the host applied.
     */
    fun configure(configId: String, value: Any, expected: DshCommandIdentity): Job = scope.launch {
        if (!current(expected) || !state.value.canAct) return@launch
        try {
            rpc("config", JSONObject().put("configId", configId).put("value", value))
            if (current(expected)) historyNow()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (current(expected)) fail(e)
        }
    }

    /**
     * Gives a file-preview source only for the conversation on screen. The identity is captured
     * now, so every later preview request fails once the session, device or account changes.
     */
    fun previewSource(session: String): ManagedAgentPreviewSource? {
        if (session.isBlank() || state.value.sessionId != session) return null
        val identity = identity()
        return ManagedAgentPreviewSource({ current(identity) }) { request: JSONObject ->
            check(current(identity))
            rpc("file_preview", request)
        }
    }

    /**
     * Lists a directory over the channel, or its default when path is null. It throws if the
     * identity changes during the call or the reply is not a valid listing.
     */
    suspend fun listDirectory(path: String?, expected: DshCommandIdentity): QuanemexCloudAPI.CCDirListing {
        check(current(expected))
        val payload = JSONObject().apply {
            if (path != null) put("path", path)
        }
        val result = rpc("listdir", payload, true)
        check(current(expected))
        return checkNotNull(ManagedAgentDirectories.listing(result)) { "dsh_invalid_listing" }
    }
    // ---- from DshStore.12.kt
    /** Lists one directory on the device; empty once the command identity is no longer current. */
    suspend fun directories(path: String, expected: DshCommandIdentity): List<JSONObject> {
        if (!current(expected)) return emptyList()
        val r = rpc("listdir", JSONObject().put("path", path), true)
        if (!current(expected)) return emptyList()
        return r.optJSONArray("entries")?.objects().orEmpty()
    }

    /** Reads one picked photo or file into an attachment block (DshStoreReadAttachment.kt). */
    internal suspend fun readAttachment(uri: Uri, photo: Boolean = false): JSONObject = readAttachment(photo, uri)

    /** Import many files, keeping every one that fits within the message limit. */
    fun attachAll(uris: List<Uri>, expected: DshDraftScope?, photos: Boolean = false): Job = scope.launch {
        attachAllFromUris(expected, uris, photos)
    }

    internal fun attachmentRefused(): String = copy(
        "附件或消息超出限制，请减少附件后重试。",
        "The message or its attachments are too large. Remove attachments and try again.",
    )

    /** Add one file to this context's draft without overwriting the one already there. */
    fun attach(uri: Uri, expected: DshDraftScope?): Job = scope.launch { attachFromUri(expected, uri) }

    // ── Share-to-dsh · 分 享 到 灵 途 ─────────────────────────────────

    /** Device-agent sessions offered as share targets: the live catalog when it already covers
     * this owner and device, otherwise the catalog cached on disk. */
    suspend fun shareableSessions(owner: String, device: String): List<JSONObject> {
        val current = state.value
        if (account.userId == owner && current.active && current.deviceId == device && current.catalogLoaded) {
            return current.sessions
        }
        return ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { disk.read(owner, ManagedAgentCatalogCache.key(device)) }).orEmpty()
    }

    /** Applies one share intent to the draft on the main thread (DshStoreApplyShare.kt). */
    suspend fun applyShare(text: String, files: List<Uri?>, send: Boolean, expected: DshDraftScope?): ManagedShareResult =
        withContext(Dispatchers.Main.immediate) { applyShareCoroutine(expected, files, text, send) }

    /** Sends a finished voice take to the voice target as one operation and reports whether it
     *  was accepted, whether it went out, and whether a receipt for it is already known. */
    suspend fun sendVoiceTake(text: String, expected: DshCommandIdentity): ManagedAgentVoiceSend.Result {
        if (!current(expected) || !state.value.canAct || state.value.busy) return ManagedAgentVoiceSend.result(false, false, false)
        val operationId = UUID.randomUUID().toString()
        return try {
            sendExternal(text, voiceTargetId, operationId) { }
            ManagedAgentVoiceSend.result(true, true, state.value.receipts.containsKey(operationId))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            ManagedAgentVoiceSend.result(true, false, state.value.receipts.containsKey(operationId))
        }
    }

    /**
     * Removes the attachment at index from the expected scope; an index out of range leaves the
     * list unchanged.
     */
    fun removeAttachment(index: Int, expected: DshDraftScope?) {
        if (expected == null || expected != mutable.value.draftScope) return
        mutable.update { current ->
            current.copy(attachments = current.attachments.filterIndexed { i, _ -> i != index })
        }
        saveDraft()
    }

    /**
     * Stores one pending operation under the current account with its kind, device, owner epoch
     * and the store channel. It returns true only if the pending store reports Stored. For sends,
     * target is the session id later compared in restoreJournal.
     */
    private suspend fun journal(
        id: String,
        kind: String,
        target: String,
        blocks: JSONArray? = null,
    ): Boolean {
        val command = identity()
        val stored = JSONObject()
            .put("kind", kind)
            .put("deviceId", command.device)
            .put("ownerEpoch", command.ownerEpoch)
            .put("channel", channel)
        if (blocks != null) stored.put("blocks", blocks)
        return withContext(Dispatchers.IO) {
            pending.enqueue(
                command.account,
                "dsh",
                E2EPendingSendStore.Record(id, id, target, "", stored.toString(), deliveryState = "unconfirmed", checkAgainAvailable = true),
            ) == E2EPendingSendStore.EnqueueResult.Stored
        }
    }

    /**
     * A blank owner, as when no user is signed in, removes nothing. The default owner is the
     * account at call time.
     */
    internal suspend fun removeJournal(id: String, owner: String = identity().account) {
        if (owner.isBlank()) return
        withContext(Dispatchers.IO) { pending.remove(owner, "dsh", id) }
    }
    // ---- from DshStore.13.kt
    private suspend fun restoreJournal() {
        val ticket = identity()
        val account = ticket.account
        val records = withContext(Dispatchers.IO) {
            pending.records(account, "dsh")
        }
        // The read suspends, so a reset during it cancels the whole replay.
        if (!current(ticket)) throw CancellationException()
        for (record in records) {
            val journal = runCatching { JSONObject(record.text) }.getOrNull() ?: continue
            if (journal.optString("deviceId") != ticket.device || record.id in inFlight) continue
            val operation = journal.optString("kind")
            if (journal.optString("ownerEpoch") != ticket.ownerEpoch) {
                // Records from another owner epoch are handed back, dropped or
                // skipped as the journal policy decides.
                when (ManagedAgentJournalPolicy.outcome(operation, false, null)) {
                    ManagedAgentJournalOutcome.HAND_BACK -> {
                        // A hand-back applies only to sends made in the conversation on screen;
                        // others are left for later.
                        if (record.sessionId != ticket.session || ticket.session.isBlank()) continue
                        handBack(
                            record.id,
                            journal.optJSONArray("blocks")?.objects().orEmpty(),
                            ticket.account,
                        )
                        if (!current(ticket)) throw CancellationException()
                    }
                    ManagedAgentJournalOutcome.RETRY_OPEN,
                    ManagedAgentJournalOutcome.FORGET -> removeJournal(record.id, ticket.account)
                    else -> Unit
                }
                continue
            }
            when (operation) {
                "new", "load" -> {
                    // A record other than the setup already held is dropped, so at most one open
                    // is recovered per connection.
                    if (setup != null && setup?.id != record.id) {
                        // Only one channel setup is recovered at a time; any
                        // other setup record is dropped.
                        removeJournal(record.id, ticket.account)
                        continue
                    }
                    val channel = journal.getString("channel")
                    setup = Setup(record.id, channel, ticket.ownerEpoch, operation == "new")
                    mutable.update { it.copy(setupPending = true) }
                }
                "send" -> if (record.sessionId == ticket.session) {
                    recordReceipt(record.id, "unconfirmed")
                    journal.optJSONArray("blocks")?.let { values ->
                        mutable.update { snapshot ->
                            if (snapshot.submissions.none { pending ->
                                    pending.optString("operationId") == record.id
                                }
                            ) {
                                snapshot.copy(
                                    submissions = snapshot.submissions + JSONObject()
                                        .put("operationId", record.id)
                                        .put("blocks", values),
                                )
                            } else {
                                snapshot
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the host, on the setup's original channel, what became of an unconfirmed open.
     * Completed attaches the result and clears the setup. Rejected clears it and shows an error.
     * Otherwise the journal policy may drop it with a retry notice, or leave it pending.
     */
    private suspend fun recoverSetup() {
        val setup = setup ?: return
        val ticket = identity()
        // A setup journaled under another owner epoch throws here; restoreJournal only makes
        // setups from the current epoch.
        check(setup.owner == ticket.ownerEpoch)
        // The original channel is prepared again because the operation was started on it.
        api.dshPrepareChannel(ticket.device, setup.channel)
        if (!current(ticket)) throw CancellationException()
        val result = rpc(
            "operation",
            JSONObject().put("operationId", setup.id),
            true,
            originalChannel = setup.channel,
        ) as JSONObject
        when (result.optString("state")) {
                "completed" -> {
                    check(
                        result.optString("ownerEpoch") == setup.owner &&
                            result.optString("resultSessionId").isNotBlank(),
                    )
                    val ref = JSONObject()
                        .put("sessionId", result.getString("resultSessionId"))
                        .put("ownerEpoch", setup.owner)
                    // A rebuilt reference stands in for the open reply, so attachResult validates
                    // and applies it the same way.
                    attachResult(JSONObject().put("ref", ref), setup.isNew)
                    // attachResult raised the generation, so currency is checked against the
                    // identity taken after it.
                    val afterAttach = identity()
                    removeJournal(setup.id, ticket.account)
                    if (!current(afterAttach)) throw CancellationException()
                    this.setup = null
                    mutable.update { it.copy(setupPending = false) }
                    return
                }
            "rejected" -> {
                removeJournal(setup.id, ticket.account)
                if (!current(ticket)) throw CancellationException()
                this.setup = null
                mutable.update { it.copy(setupPending = false) }
                fail()
                return
            }
        }
        if (
            ManagedAgentJournalPolicy.outcome(
                if (setup.isNew) "new" else "load",
                true,
                result.optString("state").ifBlank { null },
                setup.id in inFlight,
            ) == ManagedAgentJournalOutcome.RETRY_OPEN
        ) {
            // Drop the journal entry, then present the retry notice.
            removeJournal(setup.id, ticket.account)
            if (!current(ticket)) throw CancellationException()
            // After the retry notice the setup is gone, so the user can open the conversation
            // again.
            this.setup = null
            mutable.update {
                it.copy(
                    setupPending = false,
                    error = ManagedAgentJournalPolicy.retryOpenNotice,
                )
            }
        }
    }

    // ---- from DshStore.14.kt
  private suspend fun reconcileSends() {
    restoreJournal()
    val unresolved = state.value.receipts.filter { DshRecoveryPolicy.needsReconciliation(it.value) }.keys
    for (id in unresolved) {
      if (id in inFlight) continue // does not ask while original is in flight
      val owner = identity().account
      // The query uses the session, not the channel, since sends are addressed to the open
      // conversation.
      val reply = rpc("operation", JSONObject().put("operationId", id))
      val raw = reply.optString("state")
      val status = raw.ifBlank { null }
      when (ManagedAgentJournalPolicy.outcome("send", true, status, id in inFlight)) {
        ManagedAgentJournalOutcome.HAND_BACK -> {
          val blocks = state.value.submissions.firstOrNull { it.optString("operationId") == id }?.optJSONArray("blocks")?.objects()
          // Without local blocks there is nothing to restore, so only the receipt, queue entry and
          // journal record are dropped.
          if (blocks != null) handBack(id, blocks, owner) else {
            projection?.forgetReceipt(id)
            mutable.update { s -> s.copy(receipts = s.receipts - id, queuedOperationIds = s.queuedOperationIds - id) }
            removeJournal(id, owner)
          }
        }
        else -> {
          // Only states the recovery policy knows are recorded; any other value leaves the receipt
          // as it was.
          if (raw in DshRecoveryPolicy.states) recordReceipt(id, raw!!)
          if (raw in setOf("completed", "rejected")) removeJournal(id)
        }
      }
    }
  }

  /**
   * Removes journal entries for receipts that are settled, stopping with a cancellation as soon as
   * the identity changes.
   */
  internal suspend fun retireSettledReceipts() {
    val ticket = identity()
    for (id in state.value.receipts.filterValues { it in setOf("completed", "rejected") }.keys) {
      if (!current(ticket)) throw CancellationException()
      removeJournal(id, ticket.account)
    }
  }

  /**
   * Positions are only returned for the signed-in account the scope names; otherwise null.
   */
  internal fun readingPosition(target: DshPaperScope): DshReadPosition? =
    if (account.userId == target.account && account == accounts.state.value.account) readingPositions.load(target) else null

  /**
   * Records the reading position in memory at once and saves the snapshot after 250 ms of quiet.
   * Example: three positions within 250 ms cause one save, after the last.
   */
  internal fun retainReading(target: DshPaperScope, position: DshReadPosition) {
    if (account.userId != target.account || account != accounts.state.value.account) return
    // An unchanged position does not restart the save timer.
    if (readingPositions.load(target) == position) return
    readingPositions.save(target, position)
    readingSaveJob?.cancel()
    readingSaveJob = scope.launch {
      delay(250)
      // The delayed save is skipped if the conversation on screen or the account changed during
      // the wait.
      if (currentPaperScope() == target && account == accounts.state.value.account) savePaper()
    }
  }

  private fun currentPaperScope(): DshPaperScope? {
    val s = state.value
    val userId = account.userId ?: return null
    // Any blank part of the scope means there is no conversation to key a reading position to.
    if (listOf(s.deviceId, s.ownerEpoch, s.sessionId).any(String::isBlank)) return null
    return DshPaperScope(userId, s.deviceId, s.ownerEpoch, s.sessionId)
  }

  /**
   * Builds a snapshot of the conversation and draft and writes it on the IO dispatcher. It is
   * skipped without a device, or when there is neither a session nor a draft to keep.
   */
  internal fun savePaper() {
    val s = state.value
    val userId = account.userId ?: return
    if (s.deviceId.isBlank() || (s.sessionId.isBlank() && s.draft.isBlank())) return
    val document = JSONObject()
      .put("sessionId", s.sessionId).put("ownerEpoch", s.ownerEpoch)
      .put("events", JSONArray(s.events)).put("submissions", JSONArray(s.submissions))
      .put("receipts", JSONObject(s.receipts as Map<*, *>))
      .put("configuration", s.configuration).put("draft", s.draft)
      .put("attachments", JSONArray(s.attachments))
    currentPaperScope()?.let { scope -> readingPositions.load(scope)?.let { document.put("reading", it.toJson()) } }
    // A null key sends the snapshot to the device's own slot. A stale snapshot, or one missing a
    // session or epoch, never gets a history key.
    val key = if (s.paperStale || s.sessionId.isBlank() || s.ownerEpoch.isBlank()) {
      null
    } else historyKey(s.deviceId, s.ownerEpoch, s.sessionId)
    // The state snapshot is taken before launch; the current paper and its history entry are
    // written together (DshStoreSavePaper.kt).
    scope.launch(Dispatchers.IO) { savePaper(key, userId, s, document) }
  }

  private fun historyKey(device: String, ownerEpoch: String, session: String): String =
    ManagedAgentPaperArchive.key(device, ownerEpoch, session)

    // ---- from DshStore.15.kt
    private data class Setup(val id: String, val channel: String, val owner: String, val isNew: Boolean)

    // Pages archived events into the projection only while it is still the current, empty one.
    private suspend fun restoreArchivedPaper(ticket: DshCommandIdentity) {
        val owner = account.userId ?: return
        val projection = this.projection ?: return
        val record = withContext(Dispatchers.IO) {
            disk.read(owner, historyKey(ticket.device, ticket.ownerEpoch, ticket.session))
        } ?: return
        if (
            current(ticket) &&
                projection === this.projection &&
                projection.events.isEmpty() &&
                record.optString("sessionId") == ticket.session &&
                record.optString("ownerEpoch") == ticket.ownerEpoch
        ) {
            val events = record.optJSONArray("events")?.objects().orEmpty()
            if (events.isEmpty()) return
            projection.page(
                JSONObject()
                    .put("ref", JSONObject().put("sessionId", ticket.session).put("ownerEpoch", ticket.ownerEpoch))
                    .put("events", JSONArray(events)),
            )
            // Only events are published here; other projection fields reach state on the next
            // publish.
            mutable.update { it.copy(events = projection.events) }
        }
    }

    /**
     * Loads the device's saved snapshot into state, seeds the reading position and draft when none
     * are held, and rebuilds a projection from the saved events. A signed-out user, a missing
     * snapshot or a reset during the read leaves state as it was.
     */
    private suspend fun restorePaper(ticket: Long) {
        val owner = account.userId ?: return
        val device = state.value.deviceId
        val paper = withContext(Dispatchers.IO) { disk.read(owner, device) } ?: return
        if (!current(ticket)) return
        mutable.update {
            it.copy(
                sessionId = paper.optString("sessionId"),
                ownerEpoch = paper.optString("ownerEpoch"),
                events = paper.optJSONArray("events")?.objects().orEmpty(),
                submissions = paper.optJSONArray("submissions")?.objects().orEmpty(),
                receipts = paper.optJSONObject("receipts")
                    ?.let { receipts -> receipts.keys().asSequence().associateWith { key -> receipts.optString(key) } }
                    .orEmpty(),
                configuration = paper.optJSONObject("configuration") ?: JSONObject(),
            )
        }
        val paperScope = currentPaperScope()
        // A position already held in memory wins over the saved one.
        if (paperScope != null && readingPositions.load(paperScope) == null) {
            DshReadPosition.fromJson(paper.optJSONObject("reading"))?.let { readingPositions.save(paperScope, it) }
        }
        // The first bind picks the scope from the restored epoch and session; if that scope's
        // draft is empty, the snapshot's draft is stored and bound again.
        bindDraft()
        val draftScope = state.value.draftScope
        // Seed an empty local draft from the stored paper.
        if (draftScope != null && drafts.load(draftScope).isEmpty) {
            drafts.save(
                draftScope,
                DshDraft(paper.optString("draft"), paper.optJSONArray("attachments")?.objects().orEmpty()),
            )
            bindDraft()
        }
        // A projection is rebuilt only when the snapshot names a session and epoch, so history can
        // later continue from the saved events.
        if (state.value.sessionId.isNotBlank() && state.value.ownerEpoch.isNotBlank()) {
            val projection = DshProjection(state.value.sessionId, state.value.ownerEpoch)
            this.projection = projection
            projection.page(
                JSONObject()
                    .put("ref", JSONObject().put("sessionId", state.value.sessionId).put("ownerEpoch", state.value.ownerEpoch))
                    .put("events", JSONArray(state.value.events)),
            )
        }
    }

    /**
     * Sets the error by priority: a definitive rejection first, then an unconfirmed open, then an
     * unconfirmed delivery, then a generic message. It only sets the error and changes no other
     * field.
     */
    fun fail(error: Exception? = null) {
        mutable.update { state ->
            state.copy(
                error = when {
                    error is DshOperationException && error.definitivelyRejected -> copy(
                        "\u7535\u8111\u62d2\u7edd\u4e86\u6b64\u64cd\u4f5c\u3002\u8bf7\u68c0\u67e5\u4f1a\u8bdd\u540e\u91cd\u8bd5",
                        "The computer rejected this operation. Check the conversation before trying again.",
                    )
                    state.setupPending -> copy(
                        "\u4f1a\u8bdd\u64cd\u4f5c\u5c1a\u672a\u786e\u8ba4\u3002\u8bf7\u5237\u65b0\u6838\u5b9e\uff0c\u4e0d\u4f1a\u81ea\u52a8\u91cd\u653e",
                        "Conversation operation is unconfirmed. Refresh to reconcile; it will not be replayed.",
                    )
                    state.unconfirmed -> copy(
                        "\u6295\u9012\u5c1a\u672a\u786e\u8ba4\uff0c\u8f93\u5165\u5df2\u4fdd\u7559\u3002\u8bf7\u5237\u65b0\u6838\u5b9e",
                        "Delivery is unconfirmed; input is preserved. Refresh to check it.",
                    )
                    else -> copy(
                        "\u64cd\u4f5c\u672a\u5b8c\u6210\u3002\u8bf7\u5237\u65b0\u6838\u5b9e\u7535\u8111\u548c\u4f1a\u8bdd\u72b6\u6001",
                        "Operation did not complete. Refresh to verify the computer and conversation.",
                    )
                },
            )
        }
    }
}
