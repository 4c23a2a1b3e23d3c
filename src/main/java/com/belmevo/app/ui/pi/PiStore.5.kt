package com.belmevo.app.ui.pi

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class PiStore @Inject constructor(
        private val api: QuanemexCloudAPI, private val scope: CoroutineScope
) : DefaultLifecycleObserver {
    private val mutable = MutableStateFlow(PiState())
    val state = mutable.asStateFlow()
    private var generation = 0L
    private var pendingRef: PiSessionRef? = null
    private var pendingSetup: Pair<String, String>? = null
    @Volatile private var restoreLastSession = false
    private var ownerEpoch = ""
    private var watch: Job? = null
    private var channel: String? = null

    fun reconnect(): Job {
        // Each reconnect bumps the generation, so work launched by an earlier call sees
        // current(ticket) false and stops without touching state.
        generation += 1
        watch?.cancel()
        mutable.update { it.copy(
                online = false,
                busy = false,
                streaming = false,
                messages = emptyList(),
        ) }
        val ticket = generation
        return scope.launch {
            try {
                val status = api.piStatus(state.value.deviceId).getJSONObject("selected")
                // A stale ticket also throws here, but the catch only reports failure while the
                // ticket is still current.
                if (!current(ticket) || !status.optBoolean("serviceReady")
                ) throw IllegalStateException("Check failed.")
                val newOwner = status.getString("ownerEpoch")
                var failure: PiOpenFailure? = null
                // A blank ownerEpoch means no owner has been seen yet, so the first connect never
                // counts as an owner change.
                if (ownerEpoch.isNotBlank() && ownerEpoch != newOwner) {
                    saveDraft()
                    val restoreId = state.value.ref?.sessionId ?: pendingRef?.sessionId
                            ?: state.value.resumingSessionId
                    // An error is shown only when there is no session id to resume. It is
                    // UNCONFIRMED if a setup was pending, otherwise OWNER_CHANGED.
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
                            ref = null, pendingPrompt = null, resumingSessionId = restoreId,
                            loading = false,
                    ) }
                    pendingRef = null
                    bindDraft()
                }
                ownerEpoch = newOwner
                api.piPrepareChannel(state.value.deviceId, channel)
                // piPrepareChannel suspends, and a newer reconnect may have started meanwhile.
                if (!current(ticket)) return@launch
                mutable.update {
                    val unresolved = failure?.message ?: PiOpenFailure.UNCONFIRMED.message.takeIf { pendingSetup != null }
                    it.copy(online = true, error = unresolved)
                }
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

    private suspend fun rpc(kind: String, payload: JSONObject = JSONObject(),
                            target: PiSessionRef? = state.value.ref,
                            control: Boolean = false): JSONObject {
        check(state.value.online && (control || target != null))
        // These values are captured before sending, so the reply check compares against the state
        // at send time.
        val ticket = generation
        val deviceId = state.value.deviceId
        val owner = ownerEpoch
        // Works on a parsed copy so that putting sessionEpoch does not change the caller's
        // payload.
        val body = JSONObject(payload.toString())
        val socketId = if (control) channel else target!!.sessionId
        if (!control) body.put("sessionEpoch", target!!.sessionEpoch)
        // The reply only counts while the device, owner and target session are still the same.
        return api.piRpc(deviceId, owner, socketId, kind, UUID.randomUUID().toString(), body) {
            current(ticket) && deviceId == state.value.deviceId &&
                    owner == ownerEpoch && (control || (pendingRef ?: state.value.ref) == target)
        }
    }

}
