/*
 * Renders a computer conversation as a paper by reading the view model's and link follower's state
 * flows, then passing the derived values to ComputerPaperContent inside ChatPaperScale. A window
 * keyed on the session is resolved against the messages through viewModel.position, and its start
 * and end bounds slice out the visible messages. Those messages and the approval, observation and
 * reachability state become rows through viewModel.paperRows. A one-second tick rebuilds the rows
 * while any of them shows live time. A lifecycle-bound effect loads and polls the paper, and a
 * retry generation restarts it.
 */
package com.belmevo.app.ui.computer

import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlin.jvm.internal.Ref
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.ui.chat.ChatPaperScale
import com.belmevo.app.ui.chat.QuanemexStickyPromptState
import com.belmevo.app.util.PhoneNetworkReachability
import kotlinx.coroutines.delay

/** Paper view of a computer conversation. */
@Composable
fun ComputerPaper(viewModel: ComputerViewModel, modifier: Modifier = Modifier, stickyPrompt: QuanemexStickyPromptState? = null) {
    val online by viewModel.online.collectAsState()
    val hasSyncedPaper by viewModel.hasSyncedPaper.collectAsState()
    val messages by viewModel.messages.collectAsState()
    val error by viewModel.error.collectAsState()
    val errorInfo by viewModel.errorInfo.collectAsState()
    val context = LocalContext.current
    val sending by viewModel.sending.collectAsState()
    val sessionId by viewModel.sessionId.collectAsState()
    val queued by viewModel.queued.collectAsState()
    val capabilityLimit by viewModel.capabilityLimit.collectAsState()
    val pendingApproval by viewModel.pendingApproval.collectAsState()
    val approvalState by viewModel.approvalState.collectAsState()
    val protocolVersion by viewModel.protocolVersion.collectAsState()
    val capabilities by viewModel.capabilities.collectAsState()
    val views by viewModel.linkFollower.views.collectAsState()
    val connections by viewModel.linkFollower.connections.collectAsState()
    val busy by viewModel.linkFollower.busy.collectAsState()
    val notices by viewModel.linkFollower.notices.collectAsState()
    val submitted by viewModel.linkFollower.submitted.collectAsState()
    val overrides by viewModel.observeOverrides.collectAsState()
    val observeBusy by viewModel.observeBusy.collectAsState()
    val observeNotices by viewModel.observeNotices.collectAsState()
    val expanded by viewModel.observeExpanded.collectAsState()
    // The reachability flow is created once per context, so recomposition does not open a new one.
    val reachability = remember(context) { PhoneNetworkReachability.online(context) }
    val reachable by reachability.collectAsState()
    val haptics = LocalHapticFeedback.current

    // Keyed on the view model, so collection restarts only when the view model changes. Every
    // notice triggers a long-press haptic, but only a non-empty notice also shows a toast.
    LaunchedEffect(viewModel) {
        viewModel.approvalHandled.collect { notice ->
            haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            if (notice.isNotEmpty()) {
                Toast.makeText(context, notice, Toast.LENGTH_LONG).show()
            }
        }
    }

    // Reset whenever sessionId changes. seenSends is a one-time read of sendCount.value, so a
    // later change to sendCount alone does not rebuild the window.
    val window = remember(sessionId) {
        mutableStateOf(
            ComputerPaperWindow(
                seenSends = viewModel.sendCount.value,
            ),
        )
    }
    // Resolves again when either the message list or the window object changes. The lookup closure
    // is given this same messages list, so resolved positions match the list being sliced.
    val resolved = remember(messages, window.value) {
        window.value.resolve(messages) { id -> viewModel.position(messages, id) }
    }
    // Copies the [start, end) slice into its own list. For example, start 3 and end 7 yields
    // messages at indices 3 through 6.
    val visible = remember(messages, resolved.start, resolved.end) {
        messages.subList(resolved.start, resolved.end).toList()
    }
    val atStart = resolved.reachesNewest
    val ticks = remember { mutableIntStateOf(0) }
    // Rebuilt whenever any input changes; the tick key refreshes time-dependent rows once a second.
    val rows = remember(
        visible,
        atStart,
        pendingApproval,
        approvalState,
        protocolVersion,
        capabilities,
        views,
        connections,
        busy,
        notices,
        submitted,
        overrides,
        observeBusy,
        observeNotices,
        expanded,
        reachable,
        ticks.intValue,
    ) {
        // nowMs is read only when this block runs, so time-dependent rows change only when a key
        // changes. The ticks counter is the key that forces this.
        viewModel.paperRows(
            window = visible,
            reachesNewest = atStart,
            nowMs = System.currentTimeMillis().toDouble(),
            networkOnline = reachable,
        )
    }
    // One wall-clock second drives every ticking row (a running delegation's elapsed time, a live
    // observation's age) so the paper needs no other state to observe. When nothing ticks the
    // effect is re-keyed off and the loop is cancelled.
    val anythingTicking = rows.any { pair ->
        when (val kind = pair.first.kind) {
            is ComputerPaperRow.Kind.Delegate ->
                kind.view?.let(PhoneComputerDelegatePolicy::ticks) == true
            is ComputerPaperRow.Kind.Observe ->
                kind.observation.status == "ok" && !kind.stale
            else -> false
        }
    }
    // The loop condition is the captured key value. When anythingTicking turns false, the effect
    // is cancelled and restarted, and the loop body never runs.
    LaunchedEffect(anythingTicking) {
        while (anythingTicking) {
            delay(1_000)
            ticks.intValue = ticks.intValue + 1
        }
    }
    // An approval is offered only when one is pending and the view model reports that an ordinary
    // answer is allowed.
    val canOffer = pendingApproval != null && viewModel.canAnswerOrdinary()
    val paperReadError by viewModel.paperReadError.collectAsState()
    val loadingPaper by viewModel.loadingPaper.collectAsState()
    val paperLoaded by viewModel.paperLoaded.collectAsState()
    // Starts at 0 and is handed to ComputerPaperContent. Any new value re-keys the polling effect
    // below.
    val retryGeneration = remember { mutableStateOf(0) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Restarted by a retry; every return to STARTED opens the paper again and polls it until the
    // screen stops. Only the first pass after a retry counts as a manual retry.
    LaunchedEffect(lifecycleOwner, retryGeneration.value) {
        // The flag lives in a shared Ref, so whatever ComputerPaperManualRetry writes to it
        // persists across repeated STARTED passes. The initial generation of 0 is never treated as
        // manual.
        val manualRetry = Ref.BooleanRef().apply { element = retryGeneration.value > 0 }
        // Suspends until the lifecycle is destroyed. Each time the lifecycle drops below STARTED
        // the block is cancelled, and each time it returns to STARTED the block is rerun.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            ComputerPaperManualRetry(manualRetry, viewModel).run()
        }
    }

    // Every value computed above, including the mutable window and retry state, is passed down so
    // the content can render and act on it.
    ChatPaperScale(modifier) {
        ComputerPaperContent(
            context = context,
            paperReadError = paperReadError,
            loadingPaper = loadingPaper,
            online = online,
            hasSyncedPaper = hasSyncedPaper,
            messages = messages,
            queued = queued,
            capabilityLimit = capabilityLimit,
            canOffer = canOffer,
            retryGeneration = retryGeneration,
            visible = visible,
            resolved = resolved,
            viewModel = viewModel,
            window = window,
            rows = rows,
            stickyPrompt = stickyPrompt,
            sending = sending,
            sessionId = sessionId,
            paperLoaded = paperLoaded,
            errorInfo = errorInfo,
            error = error,
        )
    }
}
