package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private val api: QuanemexCloudAPI,
) : DefaultLifecycleObserver {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val mutable = MutableStateFlow(DshState())
    val state: StateFlow<DshState> = mutable

    private var watch: Job? = null
    private var connecting: Job? = null
    private var channel: String? = null
    private var generation: Long = 0

    internal var projection: DshProjection? = null

    private var setup: Setup? = null

    /**
     * Each call supersedes any earlier connect: it bumps generation, cancels the pending connect
     * and watch, and clears per-connection state before reconnecting.
     */
    fun reconnect(): Job {
        generation += 1
        connecting?.cancel()
        watch?.cancel()
        projection?.invalidate()
        mutable.update {
            it.copy(
                hostConnected = false,
                cancelInFlight = false,
                conversationBusy = false,
                events = emptyList(),
                completionsLoading = emptySet(),
                completionErrors = emptySet(),
            )
        }
        val ticket = generation
        val job = scope.launch {
            try {
                check(state.value.active && state.value.deviceId.isNotBlank())
                val response = api.dshStatus(state.value.deviceId)
                val selected = response.optJSONObject("selected") ?: error("dsh_unavailable")
                if (!current(ticket)) return@launch
                // Capabilities count only when serviceReady is true. Otherwise they are null and
                // the protocol check below fails.
                val capabilities = selected.optJSONObject("capabilities").takeIf {
                    selected.optBoolean("serviceReady")
                }
                check(capabilities?.optInt("dshProtocol") == 1)
                val epoch = selected.getString("ownerEpoch")
                check(epoch.isNotBlank())
                // Saves the draft before a changed owner resets drafts to an empty object.
                saveDraft()
                val ownerChanged = state.value.ownerEpoch.isNotBlank() &&
                    state.value.ownerEpoch != epoch
                if (ownerChanged) {
                    // Another host owner took over: drop the old session state.
                    projection = null
                    setup = null
                    // This moves generation past ticket, so the ticket no longer matches it; later
                    // steps check identity() instead.
                    val invalidatedGeneration = generation + 1
                    generation = invalidatedGeneration
                    // The old conversation is kept for resuming, taken from sessionId or else
                    // resumingSessionId. The error is shown only when there is nothing to resume.
                    val previousConversation = state.value.sessionId.ifBlank {
                        state.value.resumingSessionId.orEmpty()
                    }.ifBlank { null }
                    mutable.update {
                        it.copy(
                            ownerEpoch = epoch,
                            sessionId = "",
                            workspaceTrusted = false,
                            drafts = JSONObject(),
                            models = emptyList(),
                            completionsBySegment = emptyMap(),
                            approval = null,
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
                        cancelSupported = capabilities?.optBoolean("conditionalCancel") == true,
                    )
                }
                bindDraft()
                val boundIdentity = identity()
                val deviceId = boundIdentity.device
                api.dshPrepareChannel(deviceId, channel)
                if (!current(boundIdentity)) return@launch
                mutable.update {
                    it.copy(
                        hostConnected = true,
                    )
                }
                restoreJournal()
                if (!current(boundIdentity)) return@launch
                catalogNow()
                if (!current(boundIdentity)) return@launch
                recoverSetup()
                // When reopenResuming returns true, this launch stops without starting a watch.
                if (reopenResuming()) return@launch
                if (state.value.sessionId.isNotBlank()) historyNow()
                val watchIdentity = identity()
                if (!current(watchIdentity)) return@launch
                // SupervisorJob keeps a failing watch from cancelling the scope or its siblings.
                watch = scope.launch { watchChannel(watchIdentity) }
            } catch (e: CancellationException) {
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
        // Kept so the next reconnect can cancel it.
        connecting = job
        return job
    }
}
