package com.belmevo.app.ui.computer

import com.belmevo.app.data.remote.ComputerLinkHttpError
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Owns the lifecycle of one live follow loop per visible Link task: cursor
 * reads with long polling, bounded offline backoff, connection state, the
 * in-flight interaction submission ledger, and bounded permission-refusal
 * explanations.
 *
 * Issuing an action does not cancel the loop.
 */
internal class ComputerLinkTaskFollower(
    private val scope: CoroutineScope,
    private val client: ComputerLinkTaskServing,
    /** Language of the UI that is asking. */
    private val zh: () -> Boolean,
    /** The wait between read attempts, in milliseconds. */
    private val sleep: suspend (Long) -> Unit = { delay(it) },
) {

    private val _views = MutableStateFlow<Map<String, LinkTaskView>>(emptyMap())
    val views: StateFlow<Map<String, LinkTaskView>> = _views.asStateFlow()

    private val _connections = MutableStateFlow<Map<String, String>>(emptyMap())
    val connections: StateFlow<Map<String, String>> = _connections.asStateFlow()

    /** Task ids with a command in flight. The value is the busy verb (for example "approve"). */
    private val _busy = MutableStateFlow<Map<String, String>>(emptyMap())
    val busy: StateFlow<Map<String, String>> = _busy.asStateFlow()

    private val _notices = MutableStateFlow<Map<String, String>>(emptyMap())
    val notices: StateFlow<Map<String, String>> = _notices.asStateFlow()

    /** Interaction ids a recorded response was submitted for, keyed by task id. */
    private val _submitted = MutableStateFlow<Map<String, String>>(emptyMap())
    val submitted: StateFlow<Map<String, String>> = _submitted.asStateFlow()

    private val loops = mutableMapOf<String, Job>()

    /**
     * Tasks that reached a terminal state or were answered with 403/404;
     * they are not polled again.
     */
    private val settled = mutableSetOf<String>()

    /**
     * Merge a server task into the ledger, never rewinding a view the user can
     * already see (a stop response may arrive while the loop's read for the
     * same task is also resolving).
     */
    @Synchronized
    fun adopt(next: LinkTaskView) {
        val id = next.linkTaskId
        val current = _views.value[id]
        // An older revision never replaces the shown view. An equal revision does replace it when
        // the content differs. With no current view, the -1 fallback admits the first snapshot.
        if ((current?.revision ?: -1) > next.revision) return
        if (_views.value[id] != next) _views.update { it + (id to next) }
        // The server owns the interaction from here: clear the ledger entry once
        // the same pending interaction has been superseded or settled.
        val ledgerId = _submitted.value[id]
        val interaction = next.interaction
        // The ledger entry is dropped when the interaction is gone, has another id, or is no
        // longer pending. It is kept only while the same interaction is still pending.
        if (ledgerId != null && (interaction?.interactionId != ledgerId || interaction.state != "pending")) {
            _submitted.update { it - id }
        }
    }

    @Synchronized
    fun setVisible(ids: Set<String>, seeds: Map<String, LinkTaskView>) {
        // Only hidden tasks are cancelled. Settled tasks are never relaunched here.
        for (id in loops.keys.filterNot { it in ids }) loops.remove(id)?.cancel()
        // Seed anything newer than what the ledger already shows before the first
        // read lands, so a warm or repeated visit never paints an older snapshot.
        seeds.values.forEach(::adopt)
        for (id in ids) {
            // The loops map check under the lock keeps each task to one loop.
            if (id !in loops && id !in settled) loops[id] = scope.launch { follow(id) }
        }
    }

    @Synchronized
    fun stopAll() {
        loops.values.forEach(Job::cancel)
        loops.clear()
    }

    /** Drop every piece of follow state. */
    @Synchronized
    fun reset() {
        // Loops are cancelled before state is cleared. finish's ownership check keeps them from
        // touching the fresh state.
        stopAll()
        settled.clear()
        _views.value = emptyMap()
        _connections.value = emptyMap()
        _busy.value = emptyMap()
        _notices.value = emptyMap()
        _submitted.value = emptyMap()
    }

    @Synchronized
    private fun finish(id: String, own: Job?, settle: Boolean) {
        // A cancelled loop that finishes late must not remove or settle the entry of a loop
        // launched after it.
        if (loops[id] != own) return // superseded by a reset or a newer loop
        loops.remove(id)
        if (settle) settled.add(id)
    }

    private fun connect(id: String, value: String) {
        if (_connections.value[id] != value) _connections.update { it + (id to value) }
    }

    /** Owns one task: cursor reads, long polling, and offline backoff. */
    private suspend fun follow(id: String) {
        val own = currentCoroutineContext()[Job]
        // Backoff in seconds for the next failed read.
        var failures = 1L
        var immediate = true
        while (true) {
            val backoff = failures
            var reached = false
            try {
                // The first read asks for the current state without waiting. Later reads long-poll
                // for changes past the shown revision.
                val since = if (immediate) null else _views.value[id]?.revision
                val (task, changed) = client.task(id, since, if (immediate) 0 else LONG_POLL_MS)
                reached = true
                // A loop cancelled during the read, for example by reset, must not write state
                // back.
                if (!currentCoroutineContext().isActive) return
                connect(id, "live")
                adopt(task)
                val latest = _views.value[id]
                if (latest != null && latest.isTerminal) {
                    finish(id, own, settle = true)
                    return
                }
                // A long poll that returns unchanged still waits one second, so the loop never
                // spins on back-to-back empty replies.
                if (!changed) sleep(1_000)
                failures = 1
                immediate = false
            } catch (cause: CancellationException) {
                finish(id, own, settle = false)
                return
            } catch (cause: Exception) {
                if (!currentCoroutineContext().isActive) return
                when (ComputerLinkHttpError.parse(cause).status) {
                    // A 401 stops the loop without settling it, so a later setVisible restarts it.
                    401 -> { connect(id, "signedOut"); finish(id, own, settle = false); return }
                    // A settled task stays unpolled until reset.
                    403, 404 -> { connect(id, "unavailable"); finish(id, own, settle = true); return }
                }
                connect(id, "retrying")
                // A failure after the server answered retries after 1 s. Failures before that back
                // off 1, 2, 4, 8, 16 s, then stay at the 30 s cap.
                val delaySeconds = if (reached) 1L else backoff
                sleep(delaySeconds * 1_000)
                failures = (delaySeconds * 2).coerceAtMost(30)
                // Once the server has answered, the next reads are long polls.
                if (reached) immediate = false
            }
        }
    }

    /**
     * Answers the displayed pending approval. Returns the answered interaction
     * id, or null when nothing was sent or the answer was refused.
     */
    suspend fun approve(id: String, decision: String): String? {
        // Checking and marking busy under one lock stops two concurrent calls from both sending an
        // answer.
        val approval = synchronized(this) {
            if (_busy.value[id] != null) return null
            val task = _views.value[id] ?: return null
            val approval = PhoneComputerDelegatePolicy.approval(task) ?: return null
            // An interaction already answered is not sent again while the server still shows it
            // pending.
            if (_submitted.value[id] == approval.interactionId) return null
            _busy.update {
                it + (id to if (decision == "allowed-once") "approve" else "reject")
            }
            approval
        }
        _notices.update { it - id }
        try {
            client.answer(
                id,
                approval.interactionId,
                approval.kernelEpoch,
                decision,
            )
            // adopt clears this entry once the server shows the interaction answered or replaced.
            _submitted.update { it + (id to approval.interactionId) }
            return approval.interactionId
        } catch (cause: CancellationException) {
            // Cancellation is not a refusal, so it produces no notice. The finally block still
            // clears busy.
            throw cause
        } catch (cause: Exception) {
            _notices.update { it + (id to refusal(
                error = cause,
                approval = true,
                zh = zh(),
            )) }
            return null
        } finally {
            _busy.update { it - id }
        }
    }

    /** Asks the server to stop the task and adopts the task it returns. */
    suspend fun stop(id: String) {
        synchronized(this) {
            if (_busy.value[id] != null) return
            _busy.update { it + (id to "stop") }
        }
        _notices.update { it - id }
        try { adopt(client.stop(id)) } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            _notices.update { it + (id to refusal(
                error = cause,
                approval = false,
                zh = zh(),
            )) }
        } finally {
            _busy.update { it - id }
        }
    }

    companion object {
        /** Wait passed to a long-poll read, in milliseconds. */
        const val LONG_POLL_MS = 25_000

        /** Explains why an approve or stop command failed, in a short phrase. */
        fun refusal(error: Throwable, approval: Boolean, zh: Boolean): String {
            val parsed = ComputerLinkHttpError.parse(error)
            return when {
                // The order matters: the approval-specific 503 text must match before the general
                // 503, and network failures before 401.
                parsed.status == 409 &&
                    parsed.code in setOf("already_handled", "no_pending_interaction") ->
                    if (zh) "这次批准已经在别处处理过了。" else "This approval was already handled."
                parsed.status == 409 && parsed.code == "task_not_active" ->
                    if (zh) "这个任务已经结束了。" else "This task already ended."
                parsed.status == 503 && approval ->
                    if (zh) "电脑不在线，没有处理这次批准。"
                    else "The computer is offline; nothing was approved."
                parsed.status == 503 ->
                    if (zh) "现在联系不上那台电脑，没有完成这个操作。"
                    else "That computer can't be reached right now; nothing changed."
                parsed.network ->
                    if (zh) "无法连接 Quanemex 服务，没有完成这个操作。"
                    else "Couldn't reach Quanemex; nothing changed."
                parsed.status == 401 ->
                    if (zh) "登录后才能处理这个任务。" else "Sign in to handle this task."
                else ->
                    if (zh) "没有完成这个操作。" else "That didn't go through."
            }
        }
    }
}
