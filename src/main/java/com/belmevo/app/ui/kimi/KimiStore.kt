/*
 * Keeps the live state of one managed agent engine on a chosen work computer and publishes it as a
 * single StateFlow of KimiState that screens observe and act on. A generation counter acts as a
 * ticket: most async paths capture it and drop their results once current() fails, so clear,
 * selectDevice, reconnect and onStop invalidate in-flight work just by bumping it. reconnect reads
 * the device status, prepares the control channel, starts the watch, loads the catalog, settles
 * journaled sends and then reloads the open session. Sessions come from an "acp" source, whose
 * paper lives in ManagedAgentState and is copied out by publish, or a "kap" source, whose history
 * and frames are held directly in state. Drafts are kept per KimiDraftScope in draftVault, and
 * paper, catalog and plan usage are cached on disk through paperDisk on the IO dispatcher.
 */
package com.belmevo.app.ui.kimi

import android.content.Context
import android.net.Uri
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.KimiOperationException
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ManagedAgentAttachmentPolicy
import com.belmevo.app.ui.chat.ManagedAgentJournalOutcome
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import com.belmevo.app.ui.chat.ManagedAgentPreviewSource
import com.belmevo.app.ui.chat.ManagedAgentVoiceSend
import com.belmevo.app.ui.components.EngineUsagePolicy
import com.belmevo.app.ui.session.ManagedAgentDirectories
import com.belmevo.app.ui.share.ManagedShareResult
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * One managed agent engine (Kimi Code, OpenCode or Antigravity) on the chosen work computer: the
 * device status and watch, the session catalog, the open session's paper, the draft and every
 * action on it. OpenCodeStore and AntigravityStore differ only in the engine.
 */
@Singleton
open class KimiStore(
    internal val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
    internal val pending: E2EPendingSendStore,
    val devices: AgentWorkDeviceStore,
    internal val display: AgentDisplayMode,
    internal val context: Context,
    val engine: ManagedAgentEngine,
) : DefaultLifecycleObserver {
    /**
     * Injected entry point that fixes the engine to KIMI; other engines reach the primary
     * constructor with their own ManagedAgentEngine.
     */
    @Inject constructor(
        api: QuanemexCloudAPI,
        accounts: AccountSubscriptionStore,
        pending: E2EPendingSendStore,
        devices: AgentWorkDeviceStore,
        display: AgentDisplayMode,
        @ApplicationContext context: Context,
    ) : this(api, accounts, pending, devices, display, context, ManagedAgentEngine.KIMI)

    /**
     * Runs on the main dispatcher with a SupervisorJob, so one failing child does not cancel its
     * siblings, and the plain vars below are only touched from main; disk and network waits hop to
     * IO with withContext.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(KimiState(engine = engine))
    val state: StateFlow<KimiState> = mutable.asStateFlow()
    /**
     * Snapshot of the signed-in account; current() rejects any ticket once this copy differs from
     * the live account state or has no userId.
     */
    internal var account = accounts.state.value.account
    /**
     * Bumped by clear, selectDevice, reconnect and onStop; a coroutine whose captured ticket no
     * longer equals it discards its results.
     */
    internal var generation = 0L
    internal val managed = ManagedAgentState()
    internal val paperDisk = KimiPaperDisk(context, engine)
    internal val draftVault = KimiDraftVault<JSONObject>()
    internal var deliveryErrorOperation: String? = null
    /**
     * Empty until a status read supplies one; it is part of every session rpc, the voice target id
     * and the saved paper, and a change between reconnects drops an open acp session.
     */
    private var ownerEpoch = ""
    /**
     * Control channel id used by control rpcs in place of a session id; a new one is made for each
     * device selection and prepared on every reconnect.
     */
    private var channel = engine.channelPrefix + UUID.randomUUID()
    private var watch: Job? = null
    private var recovery: Job? = null
    /**
     * Reset to 0 after a successful reconnect and raised on each recovery; once
     * KimiObservationRecovery.delay returns null for the count, no further retry is scheduled.
     */
    private var recoveryAttempt = 0
    /**
     * Stands in for a session in controlScope and for startedAt in acp draft scopes; regenerated
     * per device so drafts from different selections do not share a scope.
     */
    private var draftToken = UUID.randomUUID().toString()
    /**
     * Operation ids whose send is still awaiting a response; reconcile skips them so it does not
     * settle a send that flying() is still running.
     */
    private val inFlight = mutableSetOf<String>()
    /**
     * Cleared in onStop and set in onStart; recoverConnection schedules nothing while it is false.
     */
    private var foreground = true

    init {
        // Process-wide lifecycle, so onStop and onStart fire when the whole app leaves or returns
        // to the foreground, not per screen.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // Account states are de-duplicated before reaching the collector, so repeated identical
        // emissions do not trigger it.
        scope.launch { AccountFlow(accounts.state).distinctUntilChanged().collect(AccountCollector(this@KimiStore)) }
        scope.launch { display.mode.collect(WireCollector(this@KimiStore)) }
        scope.launch { devices.state.collect(SelectionCollector(this@KimiStore)) }
        scope.launch { state.collect(StateCollector(this@KimiStore)) }
    }

    /**
     * Changes whenever the generation, the session or the source changes; with no session it
     * falls back to this store's draft token.
     */
    val controlScope: String
        get() = "$generation:${state.value.source}:${state.value.sessionId.ifBlank { "draft:$draftToken" }}"

    /**
     * Null with no open session. With wire W, device "d1", session "s1" and owner epoch "e7" it
     * yields "W:d1:s1:e7", so a new owner epoch yields a different target.
     */
    val voiceTargetId: String?
        get() = state.value.sessionId.takeIf { it.isNotBlank() }
            ?.let { "${engine.wire}:${state.value.deviceId}:$it:$ownerEpoch" }

    /**
     * A ticket is valid only while the generation, the signed-in account and the active state are
     * all unchanged.
     */
    internal fun current(ticket: Long) =
        generation == ticket && account.userId != null &&
            account == accounts.state.value.account && mutable.value.active

    /**
     * Only flags the engine's managed display; connecting happens through selectDevice or onStart.
     */
    fun enter() = display.setManaged(engine.wire, true)

    /**
     * clear also saves the current paper and draft before resetting.
     */
    fun exit() {
        display.setManaged(engine.wire, false)
        clear()
    }

    fun chooseComputer(id: String) {
        devices.selectComputer(id, account)
    }

    /**
     * Saving comes first because both saves read the session and draft scope from the state that
     * is reset at the end; the generation bump makes pending launches discard their results.
     */
    internal fun clear() {
        savePaper()
        saveDraft()
        generation += 1
        watch?.cancel(); watch = null
        recovery?.cancel(); recovery = null
        ownerEpoch = ""
        managed.bind(null)
        mutable.value = KimiState(engine = engine)
    }

    /**
     * Returns the job that loads cached rows and then joins the reconnect, so callers such as
     * openTarget can wait for the first connection attempt.
     */
    fun selectDevice(device: String): Job {
        // Paper and draft are saved under the outgoing device before anything changes.
        savePaper()
        saveDraft()
        generation += 1
        watch?.cancel()
        ownerEpoch = ""
        channel = engine.channelPrefix + UUID.randomUUID()
        draftToken = UUID.randomUUID().toString()
        managed.bind(null)
        mutable.value = KimiState(engine = engine, active = true, deviceId = device)
        // Loads the draft saved for the new device's scope, or an empty draft when none was saved.
        bindDraft()
        // Captured after the bump, so only a later selection, reconnect or stop invalidates the
        // cache load.
        val ticket = generation
        return scope.launch {
            val userId = account.userId ?: return@launch
            // Both disk reads run on IO; a missing or undecodable cache yields null rows.
            val rows = withContext(Dispatchers.IO) { ManagedAgentCatalogCache.decode(paperDisk.read(userId, ManagedAgentCatalogCache.key(device))) }
            val usage = withContext(Dispatchers.IO) { EngineUsagePolicy.kimiPlanUsage(paperDisk.read(userId, planUsageKey(device))) }
            // Checked after the disk reads because the user may have switched devices while they
            // ran.
            if (!current(ticket)) return@launch
            // Cached rows only fill an empty list; they are marked as coming from the cache.
            mutable.update {
                it.copy(
                    sessions = if (rows != null && it.sessions.isEmpty()) rows else it.sessions,
                    sessionsFromCache = rows != null && it.sessions.isEmpty(),
                    planUsage = usage,
                )
            }
            // reconnect bumps the generation again, which makes this coroutine's ticket stale, but
            // nothing after the join uses it.
            reconnect().join()
        }
    }

    /**
     * Bumps the generation first so the old watch and any pending work drop out, then marks the
     * state offline and not busy and publishes the suspended paper before the async status read.
     */
    fun reconnect(): Job {
        generation += 1
        watch?.cancel()
        managed.suspend()
        mutable.update { it.copy(online = false, busy = false, error = null, kapObservationCurrent = false) }
        publish()
        val ticket = generation
        return scope.launch {
            try {
                val device = state.value.deviceId
                // A blank device throws IllegalStateException, which the generic catch turns into
                // the not-ready error and a recovery attempt.
                check(device.isNotBlank())
                val status = api.kimiStatus(device, engine)
                val selected = status.optJSONObject("selected")
                // The status must carry a selected object with serviceReady true; anything else
                // takes the same error path.
                check(current(ticket) && selected?.optBoolean("serviceReady") == true)
                // getString throws when ownerEpoch is missing, which is also handled by the catch
                // below.
                val owner = selected!!.getString("ownerEpoch")
                // An owner change ends the open App session: it lived in the previous process.
                if (ownerEpoch.isNotBlank() && ownerEpoch != owner && state.value.source == "acp") {
                    saveDraft()
                    managed.bind(null)
                    mutable.update { it.copy(sessionId = "", historyLoadedFor = "") }
                    bindDraft()
                }
                ownerEpoch = owner
                // The channel must be prepared before the watch starts and before any control rpc
                // such as the catalog.
                api.kimiPrepareChannel(device, channel, engine)
                if (!current(ticket)) return@launch
                recoveryAttempt = 0
                mutable.update {
                    it.copy(
                        online = true,
                        kapSources = status.optJSONArray("kapSources")?.objects().orEmpty(),
                        kapUnavailable = status.optString("kapUnavailable").ifBlank { null },
                    )
                }
                // Launched as its own job so this reconnect job can finish while the watch keeps
                // running; later calls cancel it through the watch field.
                watch = scope.launch { reconnectWatch(ticket) }
                // Order matters: the catalog fills the session list, reconcile then settles
                // journaled sends with the fresh owner epoch, and only then is the open session's
                // history reloaded.
                catalog(ticket)
                reconcile(ticket)
                if (state.value.source == "kap" && state.value.sessionId.isNotBlank()) kapHistoryNow()
                else if (state.value.sessionId.isNotBlank()) { bindSource(state.value.sessionId); historyNow() }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a cancelled reconnect is never shown as a connection
                // error.
                throw error
            } catch (error: Exception) {
                // A failure under a stale ticket is silent, since a newer reconnect or device
                // selection owns the state.
                if (current(ticket)) {
                    mutable.update {
                        it.copy(error = copy("${engine.title} 连接未就绪，请刷新或选择电脑。", "${engine.title} is not ready. Refresh or choose a computer."))
                    }
                    recoverConnection(ticket)
                }
            }
        }
    }

    /** Schedules the next reconnect after a lost watch, backing off up to the recovery limit. */
    internal fun recoverConnection(ticket: Long) {
        // No retry runs in the background or for a superseded connection.
        if (!foreground || !current(ticket)) return
        recoveryAttempt += 1
        val wait = KimiObservationRecovery.delay(recoveryAttempt) ?: return
        // Only one recovery may be pending; a newer schedule replaces the older one.
        recovery?.cancel()
        recovery = scope.launch { recoverConnectionAfterDelay(wait, ticket) }
    }

    private suspend fun catalog(ticket: Long) {
        try {
            // Pages through the catalog with the returned cursor as a control rpc over the
            // channel, so it works with no session open; isCurrent lets the collection stop once
            // the ticket is stale.
            val sessions = KimiCatalog.collect(isCurrent = { current(ticket) }) { cursor ->
                rpc("catalog", JSONObject().apply { cursor?.let { put("cursor", it) } }, true)
            }
            if (!current(ticket)) return
            mutable.update { it.copy(sessions = sessions, sessionsFromCache = false, catalogLoaded = true) }
            val owner = account.userId ?: return
            val device = state.value.deviceId
            val encoded = ManagedAgentCatalogCache.encode(sessions)
            // The cache write runs in the background with owner and device captured beforehand, so
            // a later device switch cannot redirect it.
            scope.launch(Dispatchers.IO) { paperDisk.write(owner, ManagedAgentCatalogCache.key(device), encoded) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) mutable.update { it.copy(error = copy("目录未完整加载，请刷新。", "The catalog is incomplete. Refresh.")) }
        }
    }

    fun refreshCatalog(): Job {
        // Uses the current generation without bumping it, so it does not interrupt other work in
        // progress.
        val ticket = generation
        return scope.launch { catalog(ticket) }
    }

    /**
     * Control calls address the channel and need only an online state; session calls also need an
     * open session and address it by session id.
     */
    internal suspend fun rpc(kind: String, payload: JSONObject = JSONObject(), control: Boolean = false): JSONObject {
        val value = state.value
        // Throws IllegalStateException when offline, or when a session call has no session; every
        // caller catches it.
        check(value.online && (control || value.sessionId.isNotBlank()))
        val ticket = generation
        val device = value.deviceId
        val owner = ownerEpoch
        val session = value.sessionId
        // The trailing predicate passed to kimiRpc checks that the generation, device, owner epoch
        // and, for session calls, the session are unchanged since the call began.
        return api.kimiRpc(device, owner, if (control) channel else session, kind, UUID.randomUUID().toString(), payload, engine) {
            current(ticket) && device == state.value.deviceId && owner == ownerEpoch &&
                (control || session == state.value.sessionId)
        }
    }

    // ---- sessions

    fun beginOpening(target: KimiOpeningTarget) = mutable.update { it.copy(opening = target) }

    /**
     * A no-op when already on acp; otherwise the kap draft is saved under its own scope before the
     * kap history, frames, controls and local inputs are cleared.
     */
    fun selectACP() {
        if (state.value.source == "acp") return
        saveDraft()
        mutable.update { it.copy(source = "acp", sessionId = "", kapHistory = JSONObject(), kapEvents = emptyList(), controls = emptyList(), localInputs = emptyList()) }
        managed.bind(null)
        bindDraft()
    }

    /** Picks a computer-native Kimi source; with a session its history is read. */
    fun selectKAPSource(source: JSONObject, session: JSONObject?) {
        // Engines without native source support ignore the request.
        if (!engine.supportsKAP) return
        saveDraft()
        managed.bind(null)
        // Only serverId and startedAt are kept from the source; the pending opening target
        // survives only when a session was chosen.
        mutable.update {
            it.copy(
                source = "kap",
                sessionId = session?.optString("sessionId").orEmpty(),
                kapSource = JSONObject().put("serverId", source.optString("serverId")).put("startedAt", source.optString("startedAt")),
                kapHistory = JSONObject(), kapEvents = emptyList(), controls = emptyList(), localInputs = emptyList(),
                kapObservationCurrent = false, opening = if (session == null) null else it.opening,
            )
        }
        bindDraft()
        // History is read only when a concrete native session was picked; a bare source waits for
        // the first send to create one.
        if (session != null) scope.launch { kapHistoryNow() }
    }

    /**
     * Opens an existing session when one is given or starts a new one in cwd, optionally with a
     * model.
     */
    fun open(session: JSONObject?, cwd: String, model: String = ""): Job = scope.launch {
        val value = state.value
        // Silently ignored while offline or while another action holds busy.
        if (!value.online || value.busy) return@launch
        val ticket = generation
        mutable.update { it.copy(busy = true, error = null) }
        try {
            val params = JSONObject().put("operationId", UUID.randomUUID().toString()).put("cwd", cwd)
            session?.let { params.put("sessionId", it.optString("sessionId")) }
            if (model.isNotBlank()) params.put("model", model)
            val result = openResult(session, params)
            check(current(ticket))
            // Falls back to the requested session id when the result carries none; a new session
            // with no id in the result fails the check.
            val id = result.optString("sessionId").ifBlank { session?.optString("sessionId").orEmpty() }
            check(id.isNotBlank())
            // Captured before the session id changes so a draft typed before the new session
            // existed can be moved.
            val previous = state.value.draftScope
            saveDraft()
            mutable.update { it.copy(source = "acp", sessionId = id, historyLoadedFor = "", events = emptyList(), controls = emptyList()) }
            bindSource(id)
            bindDraft()
            // A draft written before the session existed moves to the new session.
            state.value.draftScope?.let { next -> if (previous != null && previous.session == null && session == null) draftVault.promote(previous, next) }
            // Binds again so the state shows the promoted draft rather than the empty one loaded
            // for the new scope.
            bindDraft()
            // Archived paper is shown first, then replaced by the history read right after.
            restorePaper(ticket)
            historyNow()
            // A newly started session is not yet in the list, so the catalog is reloaded.
            if (session == null) catalog(ticket)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        } finally {
            // A stale ticket leaves busy alone, since the newer generation has already reset the
            // state.
            if (current(ticket)) mutable.update { it.copy(busy = false, opening = null) }
        }
    }

    /**
     * Without a signed-in user nothing is bound and the paper stays empty.
     */
    private fun bindSource(session: String) {
        val userId = account.userId ?: return
        managed.bind(ManagedAgentSource(userId, state.value.deviceId, session, ownerEpoch, engine))
        publish()
    }

    /** Reads the open session's history snapshot (and, for Kimi, its native transcript window). */
    internal suspend fun historyNow() {
        if (state.value.source == "kap") { kapHistoryNow(); return }
        // Nothing is read until bindSource has bound a managed source.
        val source = managed.source ?: return
        val ticket = generation
        try {
            val result = rpc("history", JSONObject())
            // The source comparison drops a result that arrives after another session was bound
            // under the same generation.
            if (!current(ticket) || managed.source != source) return
            managed.history(result, source)
            if (engine == ManagedAgentEngine.KIMI) {
                val latest = rpc("native_history", JSONObject())
                // refreshWindow combines the latest page with the window already held, fetching
                // older pages through the callback with the cursor and revision.
                val window = KimiNativePaper.refreshWindow(latest, state.value.nativeHistory) { cursor, revision ->
                    rpc("native_history", JSONObject().put("beforeTurn", cursor).put("revision", revision))
                }
                if (!current(ticket) || managed.source != source) return
                mutable.update { it.copy(nativeHistory = window, hasMoreBefore = window.optBoolean("has_more")) }
            }
            // historyLoadedFor records which session the history belongs to; clearing paperStale
            // lets savePaper write again.
            mutable.update { it.copy(historyLoadedFor = source.session, opening = null, paperStale = false) }
            publish()
            // Saved right after a successful read so the disk paper matches the fresh history.
            savePaper()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        }
    }

    fun history(): Job = scope.launch { historyNow() }

    /** Reads the next older page of the native transcript. */
    fun loadEarlier(): Job = scope.launch {
        val ticket = generation
        val previous = state.value.nativeHistory
        // A cursor is used only when the window says has_more and carries a non-blank beforeTurn;
        // otherwise nothing is requested.
        val cursor = previous.optString("beforeTurn").takeIf { it.isNotBlank() && previous.optBoolean("has_more") } ?: return@launch
        try {
            val page = rpc("native_history", JSONObject().put("beforeTurn", cursor).put("revision", previous.optString("revision")))
            // A page that merge does not accept yields null and is dropped without an error.
            val merged = KimiNativePaper.merge(page, previous, true) ?: return@launch
            if (current(ticket)) mutable.update { it.copy(nativeHistory = merged, hasMoreBefore = merged.optBoolean("has_more")) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        }
    }

    internal suspend fun kapHistoryNow() {
        val value = state.value
        val source = value.kapSource ?: return
        // A native source without a session has no history to read yet.
        if (value.sessionId.isBlank()) return
        val ticket = generation
        try {
            val history = rpc("kap", kapPayload("history"), true)
            // Compared with the session at start, since the user may have picked another native
            // session while the read ran.
            if (!current(ticket) || state.value.sessionId != value.sessionId) return
            mutable.update {
                it.copy(
                    kapHistory = history,
                    controls = KimiKAP.controls(history),
                    kapModels = history.optJSONArray("models")?.objects().orEmpty(),
                    kapModel = it.kapModel.ifBlank { history.optString("model") },
                    kapObservationCurrent = true,
                    opening = null,
                )
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        }
    }

    /**
     * With no native source chosen, serverId and startedAt are sent as empty strings.
     */
    private fun kapPayload(action: String): JSONObject {
        val source = state.value.kapSource ?: JSONObject()
        return JSONObject().put("action", action)
            .put("serverId", source.optString("serverId")).put("startedAt", source.optString("startedAt"))
            .put("sessionId", state.value.sessionId)
    }

    /**
     * Payload keys are copied over the base payload, so a same-named key, even action, replaces
     * the base value.
     */
    internal suspend fun mutateKAP(action: String, payload: JSONObject) {
        val ticket = generation
        try {
            val body = kapPayload(action)
            for (key in payload.keys()) body.put(key, payload.get(key))
            rpc("kap", body, true)
            // The history is reread so controls and transcript reflect the mutation.
            if (current(ticket)) kapHistoryNow()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        }
    }

    /** Sends the draft into the chosen native Kimi session, starting one when none is chosen. */
    internal suspend fun sendKAP() {
        val initial = state.value
        // Needs text or at least one attachment; a whitespace-only draft with attachments still
        // sends its text block.
        if (!initial.online || initial.busy || (initial.draft.isBlank() && initial.attachments.isEmpty())) return
        val ticket = generation
        val operation = UUID.randomUUID().toString()
        val blocks = JSONArray().apply {
            if (initial.draft.isNotEmpty()) put(JSONObject().put("type", "text").put("text", initial.draft))
            initial.attachments.forEach { put(ManagedAgentAttachmentPolicy.wire(it)) }
        }
        mutable.update { it.copy(busy = true) }
        try {
            // require throws IllegalArgumentException when the blocks exceed the payload limit,
            // which ends in fail().
            require(KimiPayloadLimit.accepts(blocks))
            // The journal entry is written before anything leaves, so reconcile can settle or hand
            // back an interrupted send; without a signed-in user the check fails.
            check(journal(operation, "kap:send", initial.sessionId, "", blocks, initial.draft))
            val input = JSONObject().put("operationId", operation).put("blocks", blocks).put("sentAt", System.currentTimeMillis())
            // The prompt appears as a local input and the composer is emptied before the network
            // call.
            mutable.update { it.copy(localInputs = it.localInputs + input, draft = "", attachments = emptyList()) }
            val result = rpc("kap", kapPayload("send").put("promptId", operation).put("blocks", blocks).put("model", initial.kapModel), true)
            if (!current(ticket)) return
            // A session id from the result is adopted only when none was chosen, which happens
            // when the send started a new native session.
            result.optString("sessionId").takeIf { it.isNotBlank() && state.value.sessionId.isBlank() }?.let { id ->
                mutable.update { it.copy(sessionId = id) }
                bindDraft()
            }
            // On success the journal entry is dropped so reconcile will not revisit it.
            account.userId?.let { owner -> withContext(Dispatchers.IO) { pending.remove(owner, engine.wire, operation) } }
            kapHistoryNow()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (current(ticket)) fail(error)
        } finally {
            if (current(ticket)) mutable.update { it.copy(busy = false) }
        }
    }

    /** Applies one watch event: KAP frames go to the native source, the rest to the managed paper. */
    internal fun consume(event: JSONObject) {
        val value = state.value
        // Frame events belong to the native source; anything else is fed to the managed paper.
        if (event.has("frame")) {
            if (value.source != "kap" || event.optString("sessionId") != value.sessionId) return
            // Frames with a seq already held are ignored, so a replayed frame is not shown twice.
            if (value.kapEvents.any { it.optLong("seq") == event.optLong("seq") }) return
            mutable.update { it.copy(kapEvents = it.kapEvents + event) }
            val type = event.optJSONObject("frame")?.optString("type").orEmpty()
            // Interaction and transcript frames change the history, so a full reread follows.
            if (type == "interaction" || type.startsWith("transcript.")) scope.launch { kapHistoryNow() }
            return
        }
        managed.consume(event)
        publish()
        // A session event whose payload says reset makes the paper reload its history.
        if (event.optString("kind") == "session" && event.optJSONObject("payload")?.optBoolean("reset") == true) history()
    }

    /** Copies the managed paper into the published state. */
    private fun publish() {
        // Native-source state is filled directly, so the managed paper must not overwrite it.
        if (state.value.source == "kap") return
        mutable.update {
            it.copy(
                localInputs = managed.localInputs,
                events = managed.events,
                controls = managed.controls,
                configuration = managed.configuration,
                receipts = managed.receipts,
                nativeActive = managed.nativeActive,
                observationCurrent = managed.observationCurrent,
                activeOperationId = managed.activeOperationId,
            )
        }
    }

    /** Records a receipt, clears the delivered draft and settles the journal once it is final. */
    internal fun recordReceipt(id: String, receipt: JSONObject): String {
        // record returns the receipt state string that decides below whether the journal entry is
        // settled.
        val value = managed.record(id, receipt)
        // Given the current draft, retireAccepted returns a draft to show when the accepted input
        // clears it, or null to leave the composer as is.
        val draft = managed.retireAccepted(id, KimiDraft(state.value.draft, state.value.attachments))
        publish()
        if (draft != null) mutable.update { it.copy(draft = draft.text, attachments = draft.attachments) }
        if (managed.retireRejected(id)) mutable.update { it.copy(notice = KimiIssueCopy.message(receipt.optString("error"))) }
        // Only these three states settle the entry; other states keep it for reconcile.
        if (value in setOf("completed", "rejected", "accepted_completion_unavailable")) {
            val owner = account.userId
            val snapshot = state.value
            if (owner != null) scope.launch(Dispatchers.IO) { removeJournalEntry(false, owner, "", snapshot, id) }
        }
        return value
    }

    /**
     * Marks the operation in flight for the duration of block so reconcile skips it.
     */
    internal suspend fun flying(operation: String, block: suspend () -> JSONObject): JSONObject {
        inFlight += operation
        try {
            return block()
        } finally {
            // Removed in finally so a failed or cancelled send does not stay marked forever.
            inFlight -= operation
        }
    }

    /** Journals an operation before it leaves, so an interrupted send can be reconciled. */
    internal suspend fun journal(id: String, kind: String, target: String, cwd: String, blocks: JSONArray, draft: String): Boolean {
        // Returns false with no signed-in user, which callers treat as a refusal to send.
        val owner = account.userId ?: return false
        val metadata = JSONObject().put("kind", kind).put("deviceId", state.value.deviceId)
            .put("ownerEpoch", ownerEpoch).put("draft", draft)
        // The metadata records the device and owner epoch that reconcile later compares, plus the
        // draft text to hand back.
        return withContext(Dispatchers.IO) { journal(blocks, owner, id, target, cwd, metadata) }
    }

    /** Settles the journaled operations of this device after a reconnect. */
    private suspend fun reconcile(ticket: Long) {
        val owner = account.userId ?: return
        val records = withContext(Dispatchers.IO) { pending.records(owner, engine.wire) }
        for (row in records) {
            if (!current(ticket)) return
            // Rows whose text is not JSON are skipped and kept.
            val metadata = runCatching { JSONObject(row.text) }.getOrNull() ?: continue
            // Rows from another device or still in flight are left for later.
            if (metadata.optString("deviceId") != state.value.deviceId || row.id in inFlight) continue
            val kind = metadata.optString("kind")
            // With a changed owner epoch the operation cannot be queried, so the outcome is
            // decided without a server state.
            val outcome = if (metadata.optString("ownerEpoch") != ownerEpoch) {
                ManagedAgentJournalPolicy.outcome(kind, false, null)
            } else try {
                val result = api.kimiRpc(state.value.deviceId, ownerEpoch, row.sessionId, "operation", UUID.randomUUID().toString(), JSONObject().put("operationId", row.id), engine) { current(ticket) }
                // The receipt only updates the paper when the row belongs to the open session.
                if (row.sessionId == state.value.sessionId && result.has("state")) recordReceipt(row.id, result)
                ManagedAgentJournalPolicy.outcome(kind, true, result.optString("state").ifBlank { null })
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A failed query keeps the row so the next reconnect tries again.
                continue
            }
            // Rows whose outcome does not conclude stay journaled.
            if (!current(ticket) || !ManagedAgentJournalPolicy.concludes(outcome)) continue
            if (outcome == ManagedAgentJournalOutcome.HAND_BACK) {
                val value = state.value
                val blocks = restoreJournalBlocks(row)
                val body = metadata.optString("draft")
                val restore = ManagedAgentJournalPolicy.restoresDraft(value.draft, value.attachments.size, body, blocks.size)
                // The journaled draft is written back only when policy allows both restoring it
                // and overwriting what is in the composer; the notice reports whether it was
                // restored.
                if (restore && ManagedAgentJournalPolicy.writesDraft(value.draft, value.attachments.size)) {
                    mutable.update { it.copy(draft = body, attachments = blocks) }
                }
                mutable.update { it.copy(notice = ManagedAgentJournalPolicy.notice(restore)) }
            }
            withContext(Dispatchers.IO) { pending.remove(owner, engine.wire, row.id) }
        }
    }

    // ---- paper on disk

    internal fun savePaper() {
        val owner = account.userId ?: return
        val value = state.value
        // Only an acp session on a device with fresh paper is saved; native sources and stale
        // paper are skipped.
        if (value.deviceId.isBlank() || value.sessionId.isBlank() || value.source != "acp" || value.paperStale) return
        val paper = JSONObject().put("sessionId", value.sessionId).put("ownerEpoch", ownerEpoch)
            .put("events", JSONArray(value.events)).put("localInputs", JSONArray(value.localInputs))
            .put("reset", managed.resetState).put("nativeHistory", value.nativeHistory).toString()
        val archive = ManagedAgentPaperArchive.key(value.deviceId, value.sessionId)
        // The write runs in the background with a snapshot of the state, so later changes do not
        // alter what is saved.
        scope.launch(Dispatchers.IO) { savePaperEntry(archive, owner, value, paper) }
    }

    /** Shows the archived paper of the session just opened until its history arrives. */
    private suspend fun restorePaper(ticket: Long) {
        val owner = account.userId ?: return
        val value = state.value
        val source = managed.source ?: return
        val paper = withContext(Dispatchers.IO) { paperDisk.read(owner, ManagedAgentPaperArchive.key(value.deviceId, value.sessionId)) } ?: return
        // The archive is applied only if the same source is still bound and the saved session and
        // owner epoch match it, so paper from an earlier process is ignored.
        if (!current(ticket) || managed.source != source || paper.optString("sessionId") != source.session || paper.optString("ownerEpoch") != source.owner) return
        managed.restoreResetState(paper.optJSONObject("reset") ?: JSONObject())
        managed.restoreInputs(paper.optJSONArray("localInputs")?.objects().orEmpty())
        // Events are replayed marked historical, rebuilding the paper without treating them as new
        // arrivals.
        paper.optJSONArray("events")?.objects()?.forEach { managed.consume(it, historical = true) }
        mutable.update { it.copy(nativeHistory = paper.optJSONObject("nativeHistory") ?: it.nativeHistory) }
        publish()
    }

    // ---- draft

    private fun saveDraft() {
        val value = state.value
        // A state with no draft scope, such as one with no device or signed-in user, saves
        // nothing.
        val scope = value.draftScope ?: return
        draftVault.save(scope, KimiDraft(value.draft, value.attachments))
    }

    private fun bindDraft() {
        val value = state.value
        // The native source only shapes the scope while the source is kap.
        val kap = value.kapSource.takeIf { value.source == "kap" }
        // Without a user or device there is no scope, and the composer falls back to an empty
        // draft.
        val scope = account.userId?.takeUnless { value.deviceId.isBlank() }?.let {
            KimiDraftScope(
                account = it,
                device = value.deviceId,
                source = value.source,
                server = kap?.optString("serverId").orEmpty(),
                startedAt = kap?.optString("startedAt") ?: draftToken,
                session = value.sessionId.ifBlank { null },
                engine = engine,
            )
        }
        // Example: an acp draft on device "d1" with no session is keyed by draftToken and a null
        // session, so it is lost to this scope once the token is regenerated.
        val saved = scope?.let(draftVault::load) ?: KimiDraft()
        mutable.update { it.copy(draftScope = scope, draft = saved.text, attachments = saved.attachments) }
    }

    fun edit(text: String, expected: KimiDraftScope?) {
        // Edits from a composer bound to another scope, or to none, are dropped so they cannot
        // land in a different session's draft.
        if (expected != null && expected == state.value.draftScope) mutable.update { it.copy(draft = text) }
    }

    fun removeAttachment(index: Int, expected: KimiDraftScope?) {
        if (expected == null || expected != state.value.draftScope) return
        // An index outside the list removes nothing.
        mutable.update { it.copy(attachments = it.attachments.filterIndexed { i, _ -> i != index }) }
    }

    fun attach(uri: Uri, expected: KimiDraftScope?): Job = scope.launch { attachOne(expected, uri) }

    fun attachAll(uris: List<Uri>, expected: KimiDraftScope?, photos: Boolean = false): Job =
        scope.launch { attachAll(expected, uris, photos) }

    internal suspend fun readAttachment(uri: Uri, photos: Boolean = false): JSONObject =
        readAttachmentBlock(photos, uri)

    internal fun attachmentRefused(): String =
        copy("支持 4 MB 内的图片和文本文件。", "Use images or UTF-8 text files up to 4 MB.")

    fun send(expected: KimiDraftScope?): Job = scope.launch { sendScoped(expected) }

    /**
     * controlScope is read when perform is called, so an action requested before a switch is
     * judged against the scope it was made in.
     */
    fun perform(kind: String, payload: JSONObject = JSONObject()): Job =
        scope.launch { performKimiAction(controlScope, kind, payload) }

    /** Chooses the model of the native Kimi session; it is sent with the next prompt. */
    fun selectKAPModel(model: String) = mutable.update { it.copy(kapModel = model) }

    /**
     * Clears both the notice and the error together.
     */
    fun dismissNotice() = mutable.update { it.copy(notice = null, error = null) }

    /**
     * Errors that are not KimiOperationException map with an empty code.
     */
    internal fun fail(error: Throwable? = null) {
        mutable.update { it.copy(error = KimiIssueCopy.message((error as? KimiOperationException)?.code.orEmpty())) }
    }

    /**
     * Returns false without writing when the scope moved, no draft scope exists, or the draft no
     * longer matches expectedDraft.
     */
    fun composerVoiceDraft(value: String, expectedScope: String, expectedDraft: String? = null): Boolean {
        if (expectedScope != controlScope || state.value.draftScope == null) return false
        if (expectedDraft != null && state.value.draft != expectedDraft) return false
        mutable.update { it.copy(draft = value) }
        return true
    }

    suspend fun sendVoiceTake(text: String, expectedScope: String): ManagedAgentVoiceSend.Result {
        val value = state.value
        // Voice takes go only to an open acp session that can act and is not busy; otherwise the
        // result reports nothing sent.
        if (expectedScope != controlScope || value.source != "acp" || !value.canAct || value.busy || value.sessionId.isBlank()) {
            return ManagedAgentVoiceSend.result(false, false, false)
        }
        val operation = UUID.randomUUID().toString()
        val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", text))
        // A failed journal write means nothing is staged or sent.
        if (!journal(operation, "send", value.sessionId, "", blocks, "")) return ManagedAgentVoiceSend.result(true, false, false)
        // The input is staged, marked unconfirmed and saved to disk before the network call, so an
        // interrupted send still shows on the paper and in the journal.
        managed.stageInput(operation, blocks.objects())
        recordReceipt(operation, JSONObject().put("state", "unconfirmed"))
        savePaper()
        val receipt = try {
            // flying keeps reconcile away from this operation while the send runs.
            recordReceipt(operation, flying(operation) { sendResultEntry(operation, blocks) })
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            "unconfirmed"
        }
        return ManagedAgentVoiceSend.result(true, managed.inputAccepted(receipt), true)
    }

    /**
     * Switches to the main dispatcher because ShareApplier works with this store's main-thread
     * state.
     */
    suspend fun applyShare(text: String, files: List<Uri?>, send: Boolean, expected: KimiDraftScope?): ManagedShareResult =
        withContext(Dispatchers.Main.immediate) { ShareApplier(expected, this@KimiStore, files, text, send).run() }

    // ---- other screens

    suspend fun openTarget(
        device: String,
        session: String,
        expectedAccount: String,
        stillCurrent: () -> Boolean,
        kapOwner: JSONObject?,
    ): Boolean {
        // Refused for a different account or when the caller no longer wants the target.
        if (account.userId != expectedAccount || !stillCurrent()) return false
        enter()
        // active is set before selectDevice so the target flow can be started from an inactive
        // store.
        mutable.update { it.copy(active = true) }
        selectDevice(device).join()
        if (!stillCurrent() || account.userId != expectedAccount) return false
        // Waits up to 8,000 ms for the connection to come online or fail; a timeout returns false.
        withTimeoutOrNull(8_000) { state.first { it.online || it.error != null } } ?: return false
        if (!state.value.online) return false
        if (kapOwner != null) {
            // The native source must match exactly one listed source by serverId and startedAt;
            // none or several return false.
            val source = state.value.kapSources.singleOrNull {
                it.optString("serverId") == kapOwner.optString("serverId") && it.optString("startedAt") == kapOwner.optString("startedAt")
            } ?: return false
            val row = source.optJSONArray("sessions")?.objects()?.singleOrNull { it.optString("sessionId") == session } ?: return false
            selectKAPSource(source, row)
        } else {
            // The session must appear exactly once in the loaded catalog.
            val row = state.value.sessions.singleOrNull { it.optString("sessionId") == session } ?: return false
            selectACP()
            open(row, row.optString("cwd")).join()
        }
        // True only if nothing changed the account, device or session while opening.
        return stillCurrent() && account.userId == expectedAccount && state.value.deviceId == device &&
            state.value.sessionId == session
    }

    suspend fun openTarget(device: String, session: String, expectedAccount: String, stillCurrent: () -> Boolean): Boolean =
        openTarget(device, session, expectedAccount, stillCurrent, null)

    /**
     * The live list is returned only when it matches the owner and device and the catalog finished
     * loading; otherwise the disk cache is decoded, which may be null.
     */
    suspend fun shareableSessions(owner: String, device: String): List<JSONObject>? {
        val value = state.value
        if (account.userId == owner && value.active && value.deviceId == device && value.catalogLoaded) return value.sessions
        return ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { paperDisk.read(owner, ManagedAgentCatalogCache.key(device)) })
    }

    /**
     * Previews only serve the open acp session.
     */
    fun previewSource(session: String): ManagedAgentPreviewSource? {
        if (session.isBlank() || state.value.sessionId != session || state.value.source != "acp") return null
        val scope = controlScope
        // The scope is captured now, so the preview stops once controlScope changes or the store
        // goes inactive.
        return ManagedAgentPreviewSource({ scope == controlScope && state.value.active }) { request ->
            previewSourceRpc(scope, request)
        }
    }

    /**
     * A null path lists "."; a listing that cannot be parsed throws with kimi_invalid_listing.
     */
    suspend fun listDirectory(path: String?): QuanemexCloudAPI.CCDirListing =
        ManagedAgentDirectories.listing(rpc("listdir", JSONObject().put("path", path ?: "."), true)) ?: error("kimi_invalid_listing")

    /**
     * Example: device "d1" gives the key "plan-usage|d1".
     */
    internal fun planUsageKey(device: String) = "plan-usage|$device"

    fun refreshPlanUsage() {
        val value = state.value
        // Unsupported, inactive or offline states only mark the usage not fresh.
        if (!engine.supportsKAP || !value.active || !value.online) {
            mutable.update { it.copy(planUsageFresh = false) }
            return
        }
        val ticket = generation
        scope.launch {
            try {
                // A response that parses to no usage returns without changing freshness.
                val usage = EngineUsagePolicy.kimiPlanUsage(rpc("usage", JSONObject(), true)) ?: return@launch
                if (!current(ticket)) return@launch
                mutable.update { it.copy(planUsage = usage, planUsageFresh = true) }
                val owner = account.userId ?: return@launch
                val device = state.value.deviceId
                withContext(Dispatchers.IO) { writePlanUsage(owner, device, usage) }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (current(ticket)) mutable.update { it.copy(planUsageFresh = false) }
            }
        }
    }

    /**
     * Paper is saved while the state still names the session; the generation bump then stops
     * pending work and the watch, and no recovery runs until onStart.
     */
    override fun onStop(owner: LifecycleOwner) {
        foreground = false
        recovery?.cancel()
        savePaper()
        generation += 1
        watch?.cancel()
        mutable.update { it.copy(online = false) }
    }

    override fun onStart(owner: LifecycleOwner) {
        foreground = true
        // Reconnects only when a device was already active; otherwise returning to the foreground
        // does nothing.
        if (state.value.active && state.value.deviceId.isNotBlank()) reconnect()
    }
}
