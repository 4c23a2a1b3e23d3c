package com.belmevo.app.ui.dsh

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ManagedAgentJournalPolicy
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import org.json.JSONObject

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
     * SupervisorJob keeps one failed collector from cancelling the others; Main.immediate keeps
     * state updates on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable.asStateFlow()
    internal var account = accounts.state.value.account
    private var watch: Job? = null
    private var connecting: Job? = null
    private var restoreJob: Job? = null
    private var setup: Setup? = null
    private var generation = 0L
    private var catalogRevision = 0L
    internal var projection: DshProjection? = null
    private var channel = ""
    internal val disk = DshPaperDisk(context)
    internal val drafts = DshDraftVault<JSONObject>()
    internal val readingPositions = DshReadPositions()
    private var readingSaveJob: Job? = null
    private val inFlight = mutableSetOf<String>()

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        scope.launch {
            // clear() runs while account still holds the old identity, so its saveDraft writes
            // under the previous account's scope.
            accounts.state.map { it.account }.distinctUntilChanged().collect { identity ->
                if (identity == account) return@collect
                // Account identity is the highest-value key: invalidate every
                // in-flight command/read/save before the next account can render.
                clear()
                account = identity
            }
        }
        scope.launch {
            display.mode.collect {
                if (state.value.active) reconnect()
            }
        }
        scope.launch {
            devices.state.collect {
                if (state.value.active) reconnect()
            }
        }
        scope.launch {
            // Every state emission persists the draft, not only edits to it.
            state.collect { saveDraft() }
        }
    }

    // Keeps the id marked as in flight for as long as the request runs.
    private suspend fun <T> flying(id: String, request: suspend () -> T): T {
        inFlight.add(id)
        try {
            return request()
        } finally {
            inFlight.remove(id)
        }
    }

    private suspend fun handBack(id: String, blocks: List<JSONObject>, owner: String) {
        // Text blocks are joined with newlines, so blocks "a" and "b" restore as "a\nb"; every
        // other block type becomes an attachment.
        val text = blocks.filter { it.optString("type") == "text" }.joinToString("\n") { it.optString("text") }
        val attachments = blocks.filter { it.optString("type") != "text" }
        val value = state.value
        val restoresDraft = ManagedAgentJournalPolicy.restoresDraft(value.draft, value.attachments.size, text, attachments.size)
        if (restoresDraft && ManagedAgentJournalPolicy.writesDraft(value.draft, value.attachments.size)) {
            mutable.update { it.copy(draft = text, attachments = attachments) }
            saveDraft()
        }
        // The receipt is dropped from the projection and the state before the journal entry is
        // removed.
        projection?.forgetReceipt(id)
        mutable.update {
            it.copy(
                receipts = it.receipts - id,
                queuedOperationIds = it.queuedOperationIds - id,
                notice = ManagedAgentJournalPolicy.notice(restoresDraft)
            )
        }
        removeJournal(id, owner)
    }

    fun enter() { display.setDsh(true) }

    fun exit() {
        display.setDsh(false)
        clear()
    }

    internal fun identity() = state.value.let {
        // A missing userId becomes an empty string here; current() rejects that case separately.
        DshCommandIdentity(account.userId.orEmpty(), it.deviceId, it.ownerEpoch, it.sessionId, generation)
    }

    /**
     * A command counts as current only if its identity matches, the account has not changed, a
     * user is signed in, and the store is still active.
     */
    private fun current(value: DshCommandIdentity) =
        value.matches(identity()) && account == accounts.state.value.account &&
            account.userId != null && state.value.active

    private fun current(fence: Long) =
        fence == generation && account == accounts.state.value.account &&
            account.userId != null && state.value.active

    val controlScope: DshCommandIdentity
        get() = identity()

    val voiceTargetId: String
        get() = DshVoiceTarget.encode(DshDraftScope(account.userId.orEmpty(), state.value.deviceId, state.value.ownerEpoch, state.value.sessionId))

    internal fun clear() {
        // Both saves must run before the state is reset, since they read the draft and scope from
        // the state that is about to be wiped.
        saveDraft(); savePaper()
        readingSaveJob?.cancel()
        // Bumping generation makes every fence taken before this call fail current(fence), so late
        // results from the cancelled jobs are dropped.
        generation += 1; watch?.cancel(); connecting?.cancel(); restoreJob?.cancel(); watch = null; projection = null; setup = null; channel = ""
        mutable.value = DshState()
    }

    /**
     * Unlike clear(), this keeps active, the draft and the session ids, so onStart can reconnect
     * into the same session; only live sync state is dropped.
     */
    override fun onStop(owner: LifecycleOwner) { saveDraft(); savePaper(); readingSaveJob?.cancel(); generation += 1; watch?.cancel(); connecting?.cancel(); restoreJob?.cancel(); projection?.invalidate(); mutable.update { it.copy(connected = false, syncing = false, connecting = false, confirmedMessages = emptyList(), queuedOperationIds = emptySet(), pendingOperationIds = emptySet()) } }
    override fun onStart(owner: LifecycleOwner) { if (state.value.active) reconnect() }

    internal fun saveDraft() {
        val value = state.value
        value.draftScope?.let { drafts.save(it, DshDraft(value.draft, value.attachments)) }
    }
}
