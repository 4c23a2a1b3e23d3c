package com.belmevo.app.data.media

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Per-key image load state with timed retries and bounded memory. Every map here is read and
 * written only while holding lock.
 */
class AgentImageLoadLedger(
    private val overallTimeoutMs: Long = 45_000L,
    private val backoffMs: List<Long> = listOf(1_000L, 3_000L),
    private val maxEntries: Int = 512,
    // After this long, a Failed entry whose source has not changed may be loaded again.
    private val failedRetryAfterMs: Long = 30_000L,
    private val clock: () -> Long = System::currentTimeMillis,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // One attempt plus one per backoff step; also the budget for display failures.
    val maxAttempts: Int
        get() = backoffMs.size + 1

    private val lock = Any()

    /**
     * Access order (true) means each get moves a key to the end. At most one eldest entry is
     * dropped per insert, and only when idle, so the size can stay above maxEntries while old keys
     * are busy.
     */
    private val states = object : LinkedHashMap<String, MutableStateFlow<AgentImageLoad?>>(64, 0.75f, true) {

        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, MutableStateFlow<AgentImageLoad?>>): Boolean {
            // Evict only entries with no running job and no collectors.
            val evictable = size > maxEntries &&
                jobs[eldest.key] == null &&
                eldest.value.subscriptionCount.value == 0
            // Side maps are cleared with the flow so they never outlive it.
            if (evictable) forget(eldest.key)
            return evictable
        }
    }
    private val jobs = HashMap<String, Job>()

    // Display failures per key; reset on decode, a new load, eviction or clear.
    private val displayFailures = HashMap<String, Int>()
    // Last source passed to ensure() per key.
    private val sources = HashMap<String, String?>()
    private val failedAt = HashMap<String, Long>()

    private fun forget(key: String) {
        displayFailures.remove(key)
        sources.remove(key)
        failedAt.remove(key)
    }

    fun state(key: String): StateFlow<AgentImageLoad?> {
        return synchronized(lock) { flow(key) }
    }

    private fun flow(key: String): MutableStateFlow<AgentImageLoad?> {
        return states[key] ?: MutableStateFlow<AgentImageLoad?>(null).also { states[key] = it }
    }

    // Starts a load unless one is running or the current state is still usable.
    // force=true restarts even a Ready state. [isGone] tells whether the item has disappeared.
    fun ensure(
        key: String,
        force: Boolean = false,
        source: String? = null,
        isGone: () -> Boolean,
        resolve: suspend () -> String?,
    ): Unit = synchronized(lock) {
        val stateFlow = flow(key)
        // The source is recorded even while a job runs, so the next call compares against the
        // latest one.
        val previousSource = sources.put(key, source)
        if (jobs[key] != null) return // a load is already running
        // With the default 30_000, a Failed at 10_000 may retry from 40_000. A missing failedAt
        // counts as 0, so it retries at once.
        val failureCanRetry = when {
            stateFlow.value !is AgentImageLoad.Failed -> false
            // a changed source retries at once
            previousSource != source -> true
            else -> clock() - (failedAt[key] ?: 0L) >= failedRetryAfterMs
        }
        if (!force && !failureCanRetry && stateFlow.value != null) return
        displayFailures.remove(key)
        failedAt.remove(key)
        stateFlow.value = AgentImageLoad.Loading
        // Stored while still holding lock, so the job's own identity check at publish time sees
        // itself.
        jobs[key] = start(key, stateFlow, isGone, resolve, attempt = 0)
    }

    // Publishes a result and records when it failed.
    private fun publish(key: String, state: MutableStateFlow<AgentImageLoad?>, value: AgentImageLoad?) {
        if (value is AgentImageLoad.Failed) failedAt[key] = clock() else failedAt.remove(key)
        state.value = value
    }

    private fun start(
        key: String,
        state: MutableStateFlow<AgentImageLoad?>,
        isGone: () -> Boolean,
        resolve: suspend () -> String?,
        attempt: Int,
    ): Job = scope.launch {
        // The timeout spans every attempt and wait. By default that is 3 tries with 1_000 then
        // 3_000 between them, and no wait after the last.
        val result = try {
            withTimeoutOrNull(overallTimeoutMs) {
                for (i in 0 until maxAttempts) {
                    // Rethrown so a timeout or cancel is not taken as a null address.
                    val address = try {
                        resolve()
                    } catch (exception: CancellationException) {
                        throw exception
                    } catch (exception: Exception) {
                        null
                    }
                    // attempt carries the display-retry count, not the loop index.
                    if (address != null) return@withTimeoutOrNull AgentImageLoad.Ready(address, attempt)
                    if (isGone()) return@withTimeoutOrNull AgentImageLoad.Expired
                    backoffMs.getOrNull(i)?.let { delay(it) }
                }
                AgentImageLoad.Failed
            } ?: AgentImageLoad.Failed
        } catch (exception: CancellationException) {
            // Cancelled: report Expired if the item is gone.
            if (isGone()) AgentImageLoad.Expired else AgentImageLoad.Failed
        }

        synchronized(lock) {
            // Publish only if this job is still the current one for the key.
            if (jobs[key] !== coroutineContext[Job]) return@launch
            jobs.remove(key)
            publish(key, state, result)
        }
    }

    // Marks a Ready state as decoded and clears its display failures.
    fun markDecoded(key: String, address: String) = synchronized(lock) {
        val stateFlow = flow(key)
        when (val current = stateFlow.value) {
            // only the Ready for this address is marked
            is AgentImageLoad.Ready -> {
                if (current.address == address && !current.decoded) {
                    stateFlow.value = current.copy(decoded = true)
                }
                // a Ready that decodes resets the display failure budget
                displayFailures.remove(key)
            }
            else -> Unit
        }
    }

    // Cancels any running load and marks the key Expired.
    fun markExpired(key: String) = synchronized(lock) {
        // Removed before cancelling, so the cancelled job's publish check fails and Expired stays.
        val job = jobs.remove(key)
        job?.cancel()
        flow(key).value = AgentImageLoad.Expired
    }

    // A Ready address failed to display: retry after a backoff, or give up as Failed
    // once the attempts are used up.
    fun reportDisplayFailure(
        key: String,
        address: String,
        isGone: () -> Boolean,
        resolve: suspend () -> String?,
    ): Unit = synchronized(lock) {
        val stateFlow = flow(key)
        val current = stateFlow.value as? AgentImageLoad.Ready ?: return
        if (current.address != address) return
        // a load is already running
        if (jobs[key] != null) return
        val used = displayFailures[key] ?: 0
        val count = used + 1
        displayFailures[key] = count
        // With the default backoff, the waits are 1_000 then 3_000, and the third failure gives
        // Failed.
        if (count >= maxAttempts) {
            publish(key, stateFlow, AgentImageLoad.Failed)
            return
        }
        // wait before the retry, using the last backoff step once they run out
        val waitMs = backoffMs.getOrNull(used) ?: backoffMs.lastOrNull() ?: 0L
        // stop showing the failed address while waiting
        stateFlow.value = AgentImageLoad.Loading
        jobs[key] = scope.launch {
            delay(waitMs)
            synchronized(lock) {
                // skip if this job was cancelled or replaced meanwhile
                if (jobs[key] !== coroutineContext[Job]) return@launch
                jobs[key] = start(key, stateFlow, isGone, resolve, current.attempt + 1)
            }
        }
    }

    fun clear() = synchronized(lock) {
        jobs.values.forEach { it.cancel() }
        jobs.clear()
        // Current collectors see null. Flows created after clear are new objects.
        states.values.forEach { it.value = null }
        states.clear()
        displayFailures.clear()
        sources.clear()
        failedAt.clear()
    }
}
