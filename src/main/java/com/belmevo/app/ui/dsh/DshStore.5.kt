package com.belmevo.app.ui.dsh

import androidx.lifecycle.DefaultLifecycleObserver
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject

@Singleton
class DshStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    internal val scope: CoroutineScope,
) : DefaultLifecycleObserver {
    var projection: DshProjection? = null
        private set

    private var setup: Setup? = null

    internal val mutable = MutableStateFlow(DshState())

    val state: StateFlow<DshState> = mutable.asStateFlow()

    private var channel: String = ""

    internal suspend fun observe(ticket: DshCommandIdentity) {
        val identity = ticket
        var reconnectAttempt = 0
        while (current(identity)) {
            try {
                api.dshWatch(identity.device).collect { event ->
                    if (reconnectAttempt > 0) reconnectAttempt = 0
                    // Throwing cancellation ends the collect and, via the rethrow below, the whole
                    // observe call, not just this stream.
                    if (!current(identity)) throw CancellationException()
                    val type = event.opt("type")?.toString().orEmpty()
                    // Events without a type skip this check; the epoch match ignores case.
                    if (
                        type.isNotEmpty() &&
                        event.opt("ownerEpoch") != null &&
                        !event.opt("ownerEpoch")?.toString().equals(identity.ownerEpoch, true)
                    ) {
                        // Another owner holds the computer, so reconnect and stop watching under
                        // this identity.
                        reconnect()
                        throw CancellationException()
                    }
                    when (type) {
                        "snapshot" -> applySnapshot(event)
                        "event" ->
                            if (event.optInt("seq") != mutable.value.version.toInt() + 1) {
                                reopenResuming()
                                throw CancellationException()
                            }
                        "control" -> {
                            if (event.optBoolean("detached")) {
                                reopenResuming()
                                throw CancellationException()
                            }
                        }
                    }
                }
                // A stream that completes normally is treated as a failure so it goes through the
                // same backoff and probe.
                throw IllegalStateException("dsh_stream_closed")
            } catch (cause: CancellationException) {
                throw cause
            } catch (e: Exception) {
                // The stream ended or failed: back off, then probe the computer before watching again.
                if (!current(identity)) break
                disconnected(copy("连接中断，正在恢复观察；输入不会重发", "Disconnected. Restoring observation; input will not be replayed."))
                reconnectAttempt++
                val automaticDelay = DshRecoveryPolicy.retryDelay(reconnectAttempt)
                // A null delay means the retry budget is spent, so observation stops.
                if (automaticDelay == null) {
                    disconnected(
                        copy("电脑暂时不可用，已加载的消息仍可阅读，请稍后刷新", "The computer is unavailable. Loaded messages remain readable; refresh later."),
                    )
                    break
                }
                delay(automaticDelay)
                // A failed probe gives null: the loop still retries but does not mark the computer
                // online.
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
                    if (nextOwner != identity.ownerEpoch) { reconnect(); break }
                    mutable.update { it.copy(online = true) }
                }
            }
        }
    }

    private suspend fun reopenResuming(): Boolean {
        val target = state.value.resumingSessionId ?: return false
        // Reopen only when no session is open and no setup or other work is in progress.
        if (state.value.sessionId.isNotBlank() || setup != null || state.value.busy) return false
        val known = state.value.sessions.firstOrNull { it.optString("sessionId") == target }
        val cwd = known?.optString("cwd").orEmpty()
        // Without a cwd the session cannot be opened, so the resume target is cleared rather than
        // retried.
        if (cwd.isBlank()) {
            mutable.update {
                it.copy(
                    error = copy("无法自动重新打开这个会话，请从列表打开", "This conversation could not be reopened automatically. Open it from the list."),
                    resumingSessionId = null,
                )
            }
            return false
        }
        open(known ?: JSONObject().put("sessionId", target), cwd).join()
        val reopened = state.value.sessionId == target
        // While offline the resume target is kept so a later reconnect can try again.
        if (!reopened && state.value.online) {
            mutable.update { it.copy(resumingSessionId = null) }
        }
        return reopened
    }

    private fun disconnected(message: String) {
        projection?.invalidate()
        mutable.update { it.copy(
            online = false, busy = false, compacting = false, entries = emptyList(),
            deletingSessionIds = emptySet(), pendingRequestIds = emptySet(), error = message,
        ) }
    }

    private suspend fun rpc(kind: String, payload: JSONObject = JSONObject(), onChannel: Boolean = false, requestId: String = UUID.randomUUID().toString(), originalChannel: String? = null, beforeHandoff: () -> Unit = {}): JSONObject {
        val expected = identity()
        val channel = if (onChannel) originalChannel ?: this.channel else expected.session
        check(current(expected) && state.value.online && !expected.ownerEpoch.isBlank() && !channel.isBlank())
        val response = api.dshRpc(expected.device, expected.ownerEpoch, channel, kind, requestId, payload, beforeHandoff) { current(expected) }
        // The identity changed during the call, so the response is dropped as stale.
        if (!current(expected)) throw CancellationException()
        return response
    }

    fun catalog(): Job = scope.launch {
        val identity = identity()
        try {
            catalogNow()
        } catch (cause: CancellationException) {
            throw cause
        } catch (e: Exception) {
            // Failures under an outdated identity are not reported.
            if (current(identity)) fail()
        }
    }
}
