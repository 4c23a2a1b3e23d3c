/*
 * Publishes agent presence for the signed-in user's current control device and polls for it while
 * the app is in the foreground. Lifecycle, sign-in, control-device and network events all call
 * reconcile. reconcile works out the (user, device) target, resets the reducer and reloads the
 * cached confirmed map when the target changes, then starts or stops the polling job. Each job
 * takes a generation number from token, and raising token makes older loops and tickers exit.
 * presentation builds the view from the reducer and saves a changed confirmed map to the cache.
 */
package com.belmevo.app.ui.components

import android.content.Context
import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.NetworkMonitor
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Long-lived owner of the agent presence observation loop. */
@Singleton
class AgentPresenceStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    network: NetworkMonitor,
    @ApplicationContext context: Context,
) {
    /**
     * Main.immediate keeps the coroutines launched here, and the fields they change, on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val confirmedCache = AgentPresenceConfirmedCache.of(context)
    private var reducer = AgentPresenceReducer()
    /**
     * Holds the user id and control device id, or null when either is missing.
     */
    private var target: Pair<String, String>? = null
    private var lastConfirmed: Map<String, Boolean> = emptyMap()
    private var foreground = false
    private var task: Job? = null
    /**
     * Generation counter that is raised on every start or stop, so a loop whose generation no
     * longer matches ends.
     */
    private var token = 0L
    /**
     * True while the current loop waits out a backoff, which lets a wake restart it.
     */
    private var retrying = false
    private val _view = MutableStateFlow(AgentPresenceView())
    val view: StateFlow<AgentPresenceView> = _view.asStateFlow()

    private fun presentation(): AgentPresenceView {
        reducer.snapshot?.bridges?.let { bridges ->
            // Persist the confirmed map only while the target still belongs to the signed-in user.
            val next = bridges.mapValues { it.value.first }
            // Saving only on change avoids a cache write on every one-second tick.
            if (next != lastConfirmed) {
                lastConfirmed = next
                val current = target
                if (current != null && auth.getCurrentUserId() == current.first) {
                    confirmedCache.save(next, "${current.first}\u0000${current.second}")
                }
            }
        }
        // Online state is computed from the monotonic clock, so it can change between polls as the
        // ticker refreshes it.
        return AgentPresenceView(reducer.snapshot != null, reducer.online(SystemClock.elapsedRealtime()), lastConfirmed)
    }

    init {
        scope.launch {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            // Seeds foreground from the current state before the observer is attached.
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) { foreground = true; reconcile() }
                override fun onStop(owner: LifecycleOwner) { foreground = false; reconcile() }
            })
            auth.currentUserIdFlow.collect { reconcile() }
        }
        scope.launch { api.controlDeviceChanges.collect { reconcile() } }
        // Regained connectivity may restart a loop that is waiting out a retry backoff.
        scope.launch { network.available.collect { reconcile(wake = true) } }
    }

    private fun reconcile(wake: Boolean = false) {
        val user = auth.getCurrentUserId()
        val device = user?.let { api.currentControlDeviceId() }
        val next = if (user != null && device != null) user to device else null
        // Captured before target is reassigned below.
        val unchanged = next == target
        if (next != target) {
            target = next
            reducer = AgentPresenceReducer()
            _view.value = AgentPresenceView()
            // Start from the cached confirmed map of the new target.
            lastConfirmed = next?.let { confirmedCache.load("${it.first}\u0000${it.second}") }.orEmpty()
        }
        _view.value = presentation()
        // When in the background or without a target, raising token stops any running loop and
        // ticker.
        if (!foreground || next == null) {
            token += 1
            task?.cancel()
            task = null
            return
        }
        // Keeps a healthy loop for the same target. A wake restarts only a loop in backoff, for
        // example one waiting 32 s, and the new loop starts again with failures at 0.
        if (task?.isActive == true && unchanged && (!wake || !retrying)) return
        task?.cancel()
        val generation = ++token
        task = scope.launch {
            var failures = 0
            // Child of the task, so cancelling the task also stops the ticker.
            val ticker = launch {
                // Refresh the view every second while this generation is current.
                delay(1_000)
                while (isActive && generation == token) {
                    _view.value = presentation()
                    delay(1_000)
                }
            }
            try {
                while (isActive && generation == token) {
                    retrying = false
                    try {
                        val state = api.getAgentPresence(next.first, next.second, reducer.snapshot)
                        // Drops a response that arrives after its generation has been replaced.
                        if (!isActive || generation != token) break
                        // A rejected state throws IllegalStateException, which is handled below as
                        // a failure with backoff.
                        check(reducer.accept(state, next.second, SystemClock.elapsedRealtime())) { "invalid_presence" }
                        _view.value = presentation()
                        failures = 0
                        // No delay here: the accepted snapshot is sent with the next request.
                    } catch (error: CancellationException) {
                        // Rethrown so that cancellation is not counted as a failure.
                        throw error
                    } catch (_: Exception) {
                        if (generation != token) break
                        retrying = true
                        // failures is capped at 7, so the delays are 2 s, 4 s, and so on up to 64
                        // s, then 128 s cut to 120 s.
                        failures = minOf(failures + 1, 7)
                        delay(minOf(1_000L shl failures, 120_000L))
                    }
                }
            } finally {
                ticker.cancel()
            }
        }
    }

}
