package com.belmevo.app.ui.pi

import android.content.Context

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner

import com.belmevo.app.data.crypto.E2EPendingSendStore
import com.belmevo.app.data.local.AgentWorkDeviceStore
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.chat.ManagedAgentPaperArchive
import com.belmevo.app.ui.kimi.KimiDraftVault

import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.UUID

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
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

import org.json.JSONObject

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
     * SupervisorJob keeps one failing collector from cancelling the others. Main.immediate runs
     * the state handlers on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutable = MutableStateFlow(PiState())
    val state: StateFlow<PiState> = mutable.asStateFlow()
    internal var account = accounts.state.value.account
    private var ownerEpoch = ""
    private var channel = ""
    private var watch: Job? = null
    private var recovery: Job? = null
    private var pendingSetup: Pair<String, String>? = null
    internal var pendingRef: PiSessionRef? = null
    private var sequence: Long = 0
    internal var generation: Long = 0
    @Volatile internal var restoreLastSession = false
    private var foreground = true
    private val inFlight = mutableSetOf<String>()
    private var mayReopenClosed = true
    private val eventSizes = mutableMapOf<Long, Int>()
    internal val drafts = KimiDraftVault<JSONObject>()
    private var draftToken: String = UUID.randomUUID().toString()
    internal val disk = PiPaperDisk(context)
    private var earlierRead: Job? = null

    init {
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        scope.launch {
            accounts.state
                .map(AccountSubscriptionState::account)
                .distinctUntilChanged()
                .collect { next ->
                    val previous = account.userId
                    account = next
                    // Drafts are cleared when the user changes or the subscription is no longer
                    // active, so one user's drafts never carry over to another.
                    if (previous != next.userId || !next.isActive) drafts.clearActiveAndEphemeral()
                    if (next.isActive && next.userId != null) {
                        export(next.userId)
                    } else {
                        stop("订阅未激活")
                    }
                }
        }
        scope.launch {
            display.mode.collect { mode ->
                if (mode != AgentDisplayMode.PI || !state.value.enabled) return@collect
                refresh(state.value.ref)
                if (foreground) {
                    openChannel()
                    openRoom()
                    openMessages()
                    speak()
                }
            }
        }
        scope.launch {
            devices.state.collect { catalog ->
                if (catalog.error != null) {
                    mutable.update { value -> value.copy(deviceName = null) }
                } else if (!catalog.checked && state.value.ref?.deviceId != null) {
                    mutable.update { value -> value.copy(deviceName = null) }
                }
            }
        }
        scope.launch {
            state.map(PiState::statusKey).distinctUntilChanged().collect { statusKey ->
                if (!foreground || !account.isActive) return@collect
                // With no status key the channel is opened, otherwise the room. Nothing opens in
                // the background or without an active account.
                if (statusKey == null) openChannel() else openRoom()
            }
        }
        scope.launch {
            state.collect { value ->
                drafts.update(
                    userId = account.userId,
                    roomKey = value.historyKey,
                    ephemeralKeyValue = value.ref?.let(::historyKey),
                    liveEnabled = false,
                )
                account.userId?.let(::export)
            }
        }
    }

    private fun historyKey(ref: PiSessionRef): String =
        ManagedAgentPaperArchive.key(state.value.deviceId, ref.sessionId)

    // Shows the locally archived paper for the target session while nothing else has been loaded yet.
    private suspend fun restoreArchivedPaper(target: PiSessionRef, ticket: Long) {
        val userId = account.userId ?: return
        // A missing archive returns null, and nothing changes.
        val paper = withContext(Dispatchers.IO) { disk.read(userId, historyKey(target)) } ?: return
        // State may have moved on during the IO read, so every check after this point uses fresh
        // state.
        if (!current(ticket)) return
        // A pending ref takes precedence over the shown ref. If neither is the target, the archive
        // is stale.
        if ((pendingRef ?: state.value.ref) != target) return
        val current = state.value
        // Archived paper is only a placeholder and never overwrites messages already loaded.
        if (current.messages.isNotEmpty()) return
        // Reject an archive whose stored session differs from the target, even when the key
        // matched.
        if (paper.optJSONObject("ref")?.optString("sessionId") != target.sessionId) return
        val messages = paper.optJSONArray("messages")?.let(::objects).orEmpty()
        if (messages.isEmpty()) return
        mutable.update { value ->
            value.copy(
                messages = messages,
                earlierHistory = PiEarlierHistory.decode(paper, target),
                earlierLoaded = true,
            )
        }
    }

}
