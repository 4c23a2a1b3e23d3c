package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.ui.cc.AgentDisplayMode
import com.belmevo.app.ui.kimi.ManagedAgentCatalogCache
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

@Singleton
class PiStore @Inject constructor(
    private val display: AgentDisplayMode,
    private var account: SubscriptionAccount,
) : DefaultLifecycleObserver {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val mutable = MutableStateFlow(PiState())
    val state = mutable.asStateFlow()

    private var watch: Job? = null
    private var recovery: Job? = null
    private var pendingSetup: Pair<String, String>? = null
    private var generation = 0L
    private var sequence = 0L
    private var pendingRef: PiSessionRef? = null
    private var ownerEpoch = ""
    private var channel = "pi-channel:${UUID.randomUUID()}"
    private var draftToken = ""
    private val eventSizes = mutableMapOf<Long, Int>()
    private var foreground = false

    private fun recoverObservation() {
        if (recovery?.isActive == true) return
        if (!foreground || !state.value.active || state.value.deviceId.isBlank()) return
        // Only one recovery loop runs at a time. It stops once backgrounded, inactive or online.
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

    fun selectDevice(device: String): Job {
        // Paper and draft are saved before the generation and device change, so they are stored
        // under the outgoing device.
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
            // Without a user id, nothing is loaded and no reconnect happens.
            val userId = account.userId ?: return@launch
            val paper = withContext(Dispatchers.IO) { loadPaper(userId, device) }
            if (!current(ticket)) return@launch
            if (paper != null) {
                mutable.update {
                    it.copy(
                        messages = paper.optJSONArray("messages")?.let { array -> objects(array) }.orEmpty(),
                        events = paper.optJSONArray("events")?.let { array -> objects(array) }.orEmpty(),
                    )
                }
            }
            val rows = ManagedAgentCatalogCache.decode(withContext(Dispatchers.IO) { loadRows(userId, device) })
            if (!current(ticket)) return@launch
            // Cached rows only fill an empty list and never overwrite sessions that are already
            // present.
            if (rows != null && state.value.deviceId == device && state.value.sessions.isEmpty()) {
                mutable.update { it.copy(sessions = rows, cachedSessions = true) }
            }
            reconnect().join()
        }
    }

    suspend fun openTarget(
        device: String,
        session: String,
        expectedAccount: String,
        stillCurrent: () -> Boolean,
        runtime: String = "rpc",
        piOwner: String = "",
    ): Boolean {
        // A blank runtime is accepted alongside "rpc" and "tui-extension". Any other value fails
        // before state is touched.
        if (account.userId != expectedAccount || !stillCurrent() || runtime !in setOf("", "rpc", "tui-extension")) return false
        mutable.update { it.copy(active = true) }; display.setPi(true); selectDevice(device).join()
        if (!stillCurrent() || account.userId != expectedAccount) return false
        withTimeoutOrNull(8_000) {
            state.first {
                it.watchReady || !it.watchFailure.isNullOrBlank() ||
                    it.requestError != null
            }
        } ?: return false
        if (!state.value.watchReady) return false
        // Exactly one writable session must match. Zero or duplicate matches return false. For
        // "tui-extension" the owner epoch must also equal piOwner.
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
        // Everything is checked again after open, because the account, device or session may have
        // changed while it suspended.
        return stillCurrent() && account.userId == expectedAccount && state.value.deviceId == device &&
            state.value.sessionId == session
    }
}
