/*
 * Coordinates loading of older chat history: one load job at a time, a Compose-observed idle,
 * loading or failed state that drives the status text, and begin and commit hooks that stage rows
 * and publish them when a load settles. A load launched by start runs its block in the scope, and
 * a generation counter bumped by cancel lets only the current load settle state in its finally
 * block. While a block waits for a paint measurement in awaitPaint, a timeout marks failure, and
 * retry or resumePaint can wake that wait through a conflated channel. visibleRows must be
 * composed to install the begin and commit callbacks; until then they do nothing.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import com.belmevo.app.util.L10n
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withTimeoutOrNull

class PaperHistoryLoader(private val scope: CoroutineScope) {
    /**
     * A pending paint measurement: awaitPaint waits on result, and cancel cancels it.
     */
    internal data class Probe(
        val boundary: String,
        val sourceBoundary: Int?,
        val target: Int,
        val result: CompletableDeferred<Double>,
        val emptyPaper: Boolean = false
    )

    private sealed interface State {
        data object Idle : State
        data object Loading : State
        data object Failed : State
    }

    private var state by mutableStateOf<State>(State.Idle)
    private var job: Job? = null
    private var prefetchJob: Job? = null
    /**
     * Each launched job captures this value and settles state only if it is unchanged; for
     * example, a job started at 3 is ignored once cancel raises it to 4.
     */
    private var generation: Int = 0
    private var retryBlock: (suspend () -> Unit)? = null
    internal var retryAction: (() -> Unit)? = null
    internal var probe: Probe? by mutableStateOf(null)
    internal var beginPublication: () -> Unit = {}
    internal var commitPublication: () -> Unit = {}
    internal var publicationPending: Boolean = false
    internal var preparingInitial: Boolean by mutableStateOf(false)
    internal var initialPrepared: Boolean = false
    internal var preparedRowsAvailable: () -> Boolean = { false }
    internal var dragging: Boolean = false
    /**
     * Conflated, so several retry signals sent before the wait receives collapse into one.
     */
    private val paintRetries = Channel<Unit>(Channel.CONFLATED)
    private var readFailed: Boolean = false
    internal var probeMeasurable: (Probe) -> Boolean = { true }

    internal fun classifyInitialPreparation(prepareInitial: Boolean) {
        // Acts once: preparingInitial is cleared, so a repeated call commits nothing.
        if (!prepareInitial && preparingInitial) {
            preparingInitial = false
            initialPrepared = true
            commitPublication()
        }
    }

    @Composable
    fun <T> visibleRows(
        rows: List<T>,
        key: (T) -> String
    ): List<T> = visibleRows(rows, key, null)

    @Composable
    fun <T> visibleRows(
        rows: List<T>,
        key: (T) -> String,
        sourceRange: ((T) -> IntRange)?
    ): List<T> {
        // Remembered per loader, so the preparingInitial value is read only at first composition.
        val publication = remember(this) { HistoryPaperPublication<T>(preparingInitial) }
        val currentRows = rememberUpdatedState(rows)
        // While the initial page is still being prepared, publication starts from an empty list.
        beginPublication = remember(publication, this, currentRows) {
            {
                publication.begin(if (preparingInitial) emptyList() else currentRows.value)
                publicationPending = true
            }
        }
        commitPublication = remember(publication, this) {
            {
                publication.commit()
                publicationPending = false
            }
        }
        // Reads rows through the updated state, so the check sees the newest composition rather
        // than the one that built the lambda.
        preparedRowsAvailable = remember(currentRows) { { currentRows.value.isNotEmpty() } }
        return publication.visible(rows, key, sourceRange)
    }

    fun statusText(
        fallback: String?,
        loadingText: String = L10n.codexTranscriptLoadingOlder,
        failedText: String = L10n.codexTranscriptOlderFailed
    ): String? = when (state) {
        State.Idle -> fallback
        State.Loading -> loadingText
        State.Failed -> failedText
    }

    val failed: Boolean
        get() = state == State.Failed

    val isLoading: Boolean
        get() = state == State.Loading

    internal fun prefetch(block: (suspend () -> Unit)?) {
        prefetchJob?.cancel()
        prefetchJob = block?.let {
            scope.launch {
                it()
            }
        }
    }

    // Wakes a paint wait that already timed out while its load job is still running.
    internal fun resumePaint(): Boolean {
        val probe = probe
        if (!failed || probe == null) return false
        val running = job
        if (running == null || !running.isActive) return false
        // Loading is set before the signal so the status text switches while awaitPaint's select
        // wakes and measures again.
        state = State.Loading
        paintRetries.trySend(Unit)
        return true
    }

    internal fun cancelForScroll() {
        // A failed state is kept, so the failure text and its retry block survive scrolling.
        if (!failed) cancel()
    }

    fun beginNavigation() {
        cancel()
        retryBlock = null
        beginPublication()
    }

    fun commitNavigation() {
        cancel()
        commitPublication()
        retryBlock = null
    }

    fun retry() {
        if (isLoading) return
        val activeProbe = probe
        // A probe that can no longer be measured is dropped entirely and recovery goes to
        // retryAction instead of rerunning the block.
        if (activeProbe != null && failed && !probeMeasurable(activeProbe)) {
            cancel()
            retryBlock = null
            retryAction?.invoke()
            return
        }
        if (resumePaint()) return
        // Taken before cancel, because cancel resets the state to Idle and failed would then be
        // false.
        val block = retryBlock.takeIf { failed || publicationPending }
        cancel()
        when {
            block != null -> start(block)
            else -> retryAction?.invoke()
        }
    }

    internal suspend fun awaitReadableViewport(
        viewport: Flow<Int>,
        timeoutMs: Long = 15_000
    ): Int? {
        val value = withTimeoutOrNull(timeoutMs) {
            // Waits for the first viewport size above 1; on timeout the loader fails and null is
            // returned.
            viewport.first { it > 1 }
        }
        if (value == null) fail()
        return value
    }

    internal suspend fun awaitPaint(
        request: Probe,
        timeoutMs: Long = 15_000
    ): Double? {
        probe = request
        var measured = withTimeoutOrNull(timeoutMs) {
            request.result.await()
        }
        // After a timeout, wait for either a late measurement or a retry signal before measuring again.
        while (measured == null) {
            fail()
            val resumed = select<Double?> {
                // A late measurement ends the loop; a retry signal yields null and leads to
                // another timed wait.
                request.result.onAwait { resume -> resume }
                paintRetries.onReceive { null }
            }
            if (resumed != null) {
                measured = resumed
                break
            }
            measured = withTimeoutOrNull(timeoutMs) {
                request.result.await()
            }
        }
        // Any measurement clears a Failed state left by an earlier timeout.
        state = State.Loading
        probe = null
        return measured
    }

    fun cancel() {
        generation += 1
        job?.cancel()
        job = null
        prefetchJob?.cancel()
        prefetchJob = null
        // Drains stale retry signals so a later awaitPaint does not wake at once.
        while (paintRetries.tryReceive().isSuccess) Unit
        probe?.result?.cancel()
        probe = null
        state = State.Idle
    }

    internal fun publishPreparedInitialAfterFailure() {
        // Only a failure raised by the load itself, during initial preparation with rows at hand,
        // publishes those rows.
        if (!failed || !readFailed || !preparingInitial || !preparedRowsAvailable()) return
        preparingInitial = false
        initialPrepared = true
        retryBlock = null
        commitPublication()
    }

    internal fun fail() {
        // The main job is left running, so a timed-out paint can still resume through resumePaint.
        prefetchJob?.cancel()
        prefetchJob = null
        state = State.Failed
    }

    internal fun failRead() {
        readFailed = true
        fail()
    }

    internal fun start(block: suspend () -> Unit) {
        // A running or failed load blocks new starts; retry calls cancel first, which resets state
        // to Idle so start can proceed.
        if (job?.isActive == true) return
        if (failed) return
        val owner = generation
        retryBlock = block
        readFailed = false
        state = State.Loading
        if (preparingInitial) beginPublication()
        job = scope.launch {
            try {
                block()
            } catch (exception: TimeoutCancellationException) {
                // TimeoutCancellationException is itself a CancellationException, so this clause
                // must come before the rethrowing one or timeouts would escape as cancellation.
                if (owner == generation) failRead()
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                if (owner == generation) failRead()
            } finally {
                // Only the load that is still current may settle the loader state.
                if (owner == generation) {
                    prefetchJob?.cancel()
                    prefetchJob = null
                    probe = null
                    // Still Loading means the block finished without failing, so the staged rows
                    // are committed and the initial page counts as prepared.
                    if (isLoading) {
                        commitPublication()
                        preparingInitial = false
                        initialPrepared = true
                        retryBlock = null
                        state = State.Idle
                    } else if (failed && preparingInitial) {
                        publishPreparedInitialAfterFailure()
                    }
                }
            }
        }
    }
}
