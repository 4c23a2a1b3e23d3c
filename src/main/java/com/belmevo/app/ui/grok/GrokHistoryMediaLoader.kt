/*
 * Loads media for history refs in batches through a caller-supplied fetch and reports progress,
 * results and failures through callbacks. request puts eligible refs into a deduplicated queue and
 * starts one pump coroutine, which takes policy-chosen batches, marks them in flight and runs
 * them. Each ref's result is then applied, retried after a delay, or failed. A retried ref waits
 * in a timer job, then rejoins the queue and restarts the pump. All collections are shared by
 * callers and coroutines without locks, and cancelAll resets them along with the job and scope.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.model.CCMedia
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class GrokHistoryMediaLoader(
    private val parent: CoroutineScope,
    private val fetch: suspend (List<String>, String) -> List<GrokHistoryMediaItemResult>,
    private val paperItem: (String) -> CCMedia?,
    private val onLoading: (List<String>) -> Unit,
    private val onItem: (GrokHistoryMediaItemResult) -> Unit,
    private val onFailed: (String, String, Boolean) -> Unit,
    private val onUnsupported: () -> Unit,
    private val sleep: suspend (Long) -> Unit = ::delay,
    private val requestTimeoutMs: Long = 15_000L
) {
    /**
     * Tied to the parent's Job, so cancelling the parent ends all loads; as a supervisor, one
     * failing child does not cancel its siblings.
     */
    private var job: CompletableJob = SupervisorJob(parent.coroutineContext[Job])
    private var scope = CoroutineScope(parent.coroutineContext + job)
    /**
     * Insertion-ordered, so duplicate refs are dropped and pending refs keep their request order.
     */
    private val queue = linkedSetOf<String>()
    private val inFlight = mutableSetOf<String>()
    private val waiting = mutableMapOf<String, Job>()
    private val retries = mutableMapOf<String, Int>()
    private var epoch: String? = null
    private var pump: Job? = null
    /**
     * Builds a new set on each read from queued, fetching and retry-waiting refs.
     */
    val outstanding: Set<String>
        get() = queue + inFlight + waiting.keys

    fun request(refs: List<String>, sourceEpoch: String, force: Boolean = false) {
        // The latest epoch overwrites the earlier one and is used for every later batch, including
        // refs queued before this call.
        epoch = sourceEpoch
        refs.forEach { ref ->
            if (ref.isNotEmpty() && ref !in inFlight && !waiting.containsKey(ref) && ref !in queue &&
                GrokHistoryRecoveryPolicy.shouldRequestMedia(paperItem(ref), force)
            ) {
                // A forced ref restarts its retry count from zero.
                if (force) retries.remove(ref)
                queue.add(ref)
            }
        }
        drain()
    }

    fun retry(ref: String, sourceEpoch: String) {
        if (ref.isEmpty() || ref in inFlight) return
        epoch = sourceEpoch
        // Cancels any pending retry timer so the ref cannot be queued twice.
        waiting.remove(ref)?.cancel()
        queue.remove(ref)
        retries.remove(ref)
        inFlight.add(ref)
        // Runs outside the pump, so this ref may be fetched while a batch is also in progress.
        scope.launch { run(listOf(ref), sourceEpoch) }
    }

    fun cancelAll(): List<String> {
        val drained = outstanding.toList()
        // Stops the pump, running fetches and retry timers; the new job and scope keep the loader
        // usable afterward.
        job.cancel()
        job = SupervisorJob(parent.coroutineContext[Job])
        scope = CoroutineScope(parent.coroutineContext + job)
        queue.clear()
        inFlight.clear()
        waiting.clear()
        retries.clear()
        pump = null
        return drained
    }

    private fun drain() {
        // At most one pump runs; refs queued meanwhile are picked up on its next loop.
        if (pump?.isActive == true || queue.isEmpty()) return
        pump = scope.launch {
            while (true) {
                val pending = queue.toList()
                val batch = GrokHistoryRecoveryPolicy.nextMediaBatch(
                    pending, inFlight, pending, emptyList()
                )
                val currentEpoch = epoch ?: return@launch
                // The pump exits on an empty batch; a later request or retry timer restarts it
                // through drain.
                if (batch.isEmpty()) return@launch
                queue.removeAll(batch.toSet())
                run(batch, currentEpoch)
            }
        }
    }

    private suspend fun run(batch: List<String>, sourceEpoch: String) {
        inFlight.addAll(batch)
        onLoading(batch)
        var response: List<GrokHistoryMediaItemResult>? = null
        var transport: GrokHistoryRequestFailure? = null
        try {
            // A timeout gives a null response, which counts as no result for every ref rather than
            // as a transport failure.
            response = withTimeoutOrNull(requestTimeoutMs) { fetch(batch, sourceEpoch) }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation really stops this coroutine.
            throw error
        } catch (error: Exception) {
            transport = GrokHistoryRecoveryPolicy.failureFromThrowable(error)
        }
        // Cleared before classifying, so retried refs are no longer seen as in flight.
        inFlight.removeAll(batch.toSet())
        if (transport?.code == "history_media_unsupported") onUnsupported()
        val retryableTransport = GrokHistoryRecoveryPolicy.mediaTransportRetryable(transport)
        val byRef = response.orEmpty().associateBy { it.ref }
        for (ref in batch) {
            val result = byRef[ref]
            val retryCount = retries[ref] ?: 0
            when (val outcome = GrokHistoryRecoveryPolicy.mediaOutcome(
                result?.state, result?.reason, result?.retryable,
                retryableTransport, retryCount
            )) {
                GrokMediaOutcome.Apply -> {
                    retries.remove(ref)
                    result?.let(onItem)
                }
                is GrokMediaOutcome.Retry -> {
                    // For example, a count of 0 becomes 1, and the policy sees 1 on this ref's
                    // next outcome.
                    retries[ref] = retryCount + 1
                    waiting[ref] = scope.launch {
                        sleep(outcome.afterMs)
                        waiting.remove(ref)
                        queue.add(ref)
                        drain()
                    }
                }
                is GrokMediaOutcome.Fail -> {
                    retries.remove(ref)
                    onFailed(ref, outcome.reason, outcome.retryable)
                }
            }
        }
    }
}
