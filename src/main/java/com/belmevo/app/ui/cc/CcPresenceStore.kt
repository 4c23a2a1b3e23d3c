/*
 * Tracks whether a remote agent is present for the signed-in user's current session or device,
 * polling the API only while the app is in the foreground and either the display mode is
 * "claudecode" or a caller has marked itself visible. Every input change (auth, display key,
 * control device, work devices, network, lifecycle) funnels into reconcile, which resolves a
 * target scope and keeps at most one polling job for it. The reducer holds the snapshot and a
 * generation number, and each job re-checks target and generation after every suspension so late
 * answers are dropped. publish copies reducer state into the public StateFlows.
 */
package com.belmevo.app.ui.cc

import android.os.SystemClock
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.model.CCBridgeInfo
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.util.NetworkMonitor
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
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

@Singleton
class CcPresenceStore @Inject constructor(
    private val api: QuanemexCloudAPI,
    private val auth: SupabaseAuth,
    private val display: AgentDisplayMode,
    network: NetworkMonitor,
) {
    /**
     * SupervisorJob keeps one failing collector from cancelling the others, and Main.immediate
     * runs every launched coroutine on the main thread, where the plain vars below are read and
     * written.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val reducer = CcPresenceReducer()
    /**
     * Owners are kept by equality, so marking the same owner visible twice counts once; any
     * visible owner keeps polling alive outside "claudecode" mode.
     */
    private val observers = mutableSetOf<Any>()
    private var task: Job? = null
    private var bindingTask: Job? = null
    private var foreground = false
    private var draftDeviceId: String? = null
    private var sourceSessionId: String? = null
    private var sourceDeviceId: String? = null

    private val _snapshot = MutableStateFlow<CcPresenceSnapshot?>(null)
    val snapshot = _snapshot.asStateFlow()
    private val _probeReachedServer = MutableStateFlow(false)
    val probeReachedServer = _probeReachedServer.asStateFlow()
    private val _lastAnswer = MutableStateFlow<Boolean?>(null)
    val lastAnswer = _lastAnswer.asStateFlow()
    private val _online = MutableStateFlow<Boolean?>(null)
    val online = _online.asStateFlow()
    private val _bridgeOnline = MutableStateFlow(false)
    val bridgeOnline = _bridgeOnline.asStateFlow()
    private val _bridgeInfo = MutableStateFlow<CCBridgeInfo?>(null)
    val bridgeInfo = _bridgeInfo.asStateFlow()

    /**
     * The lease and legacyValidUntil (an elapsedRealtime deadline) decide how long a yes/no answer
     * stays published in online; both reset whenever the target scope changes.
     */
    private var lease = CcPresenceLease()
    private var expiryTask: Job? = null
    private var legacyValidUntil = 0L
    private var lastProbeSucceeded = false

    private val lifecycleObserver = object : DefaultLifecycleObserver {
        // Starting forces a restart so a fresh probe runs on return; stopping cancels jobs without
        // clearing, so the last snapshot survives the background period.
        override fun onStart(owner: LifecycleOwner) {
            foreground = true
            reconcile(force = true)
        }
        override fun onStop(owner: LifecycleOwner) {
            foreground = false
            stop()
        }
    }

    init {
        scope.launch {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            // Foreground is seeded from the current state before observing; the user-id collect
            // never returns, so it comes last in this coroutine.
            foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            lifecycle.addObserver(lifecycleObserver)
            auth.currentUserIdFlow.collect { reconcile() }
        }
        scope.launch { display.mode.collect { reconcile() } }
        scope.launch { display.currentKey("cc").collect { reconcile() } }
        scope.launch { api.controlDeviceChanges.collect { reconcile() } }
        // These use force because the device list and connectivity can change reachability without
        // changing the target scope.
        scope.launch { api.workDevices.state.collect { reconcile(force = true) } }
        scope.launch { network.available.collect { reconcile(force = true) } }
    }

    /**
     * Returns null without a user. A blank key or "new" means no session. With a session, the
     * device comes only from setSessionSource for that same session id, for example source "xyz"
     * but key "abc" gives deviceId null. Without a session it takes the draft device only when the
     * key is "new", then the work-device context for "cc", then the current control device.
     */
    private fun target(): CcPresenceScope? {
        val userId = auth.currentUserId ?: return null
        val key = display.currentKey("cc").value
        val sessionId = key?.takeIf { it.isNotBlank() && it != "new" }
        val deviceId = if (sessionId != null) {
            sourceSessionId.takeIf { it == sessionId }?.let { sourceDeviceId }
        } else draftDeviceId?.takeIf { key == "new" } ?: api.workDevices.context("cc")?.workDeviceId
            ?: api.currentControlDeviceId()
        return CcPresenceScope(userId, sessionId, deviceId)
    }

    fun setDraftDevice(deviceId: String?) { draftDeviceId = deviceId; reconcile() }
    fun setSessionSource(sessionId: String, deviceId: String?) {
        sourceSessionId = sessionId; sourceDeviceId = deviceId; reconcile()
    }

    fun observe(owner: Any, visible: Boolean) {
        if (visible) observers += owner else observers -= owner
        reconcile()
        if (visible) refreshBinding()
    }

    fun refresh() { reconcile(force = true, oneShot = true); refreshBinding() }

    /**
     * Stops when backgrounded, when nothing needs presence (unless oneShot), or when there is no
     * target. State is cleared only if the target vanished or changed, so another scope's snapshot
     * is never shown.
     */
    private fun reconcile(force: Boolean = false, oneShot: Boolean = false) {
        val target = target()
        if (!foreground || (display.mode.value != "claudecode" && observers.isEmpty() && !oneShot) || target == null) {
            stop(clear = target == null || target != reducer.scope)
            return
        }
        // An unforced call for the same target with a job already running leaves that job alone.
        if (!force && target == reducer.scope && task != null) return
        stop()
        if (target != reducer.scope) {
            lease = CcPresenceLease()
            legacyValidUntil = 0
            _bridgeInfo.value = null
        }
        // The returned generation tags this job; a later begin makes every check against it fail.
        val generation = reducer.begin(target)
        publish()
        // Polls presence, falling back to the bridge endpoint while presence is unavailable;
        // a one-shot run ends after the first pass unless the mode or an observer keeps it alive.
        task = scope.launch {
            var failures = 0
            var useLegacy = false
            var syncSnapshot: CcPresenceSnapshot? = null
            do {
                if (!isActive || target() != target || generation != reducer.generation) break
                try {
                    if (useLegacy) {
                        val bridge = api.getCCBridge(scope = target)
                        if (!isActive || target() != target || generation != reducer.generation) break
                        // A legacy answer counts only when the bridge names the target's own
                        // device; otherwise it goes back to presence after 5 s.
                        if (target.deviceId != null && bridge.machineId == target.deviceId) {
                            if (!reducer.acceptLegacy(bridge.bridgeOnline, generation)) break
                            lastProbeSucceeded = true
                            _bridgeInfo.value = bridge
                            legacyValidUntil = SystemClock.elapsedRealtime() + 30_000
                            renewLease(30_000)
                        } else {
                            useLegacy = false
                            delay(5_000)
                            continue
                        }
                    } else {
                        // The previous accepted snapshot is sent as a base; if the reducer rejects
                        // the answer, the next request resyncs from the reducer's own snapshot
                        // after 1 s.
                        val fresh = api.getCCPresence(target, syncSnapshot)
                        if (!isActive || target() != target || generation != reducer.generation) break
                        if (!reducer.accept(fresh, generation)) {
                            syncSnapshot = reducer.snapshot
                            delay(1_000)
                            continue
                        }
                        lastProbeSucceeded = true
                        // renew returns a duration to schedule expiry, or null, in which case the
                        // result is published without a new expiry timer.
                        lease.renew(fresh, SystemClock.elapsedRealtime())?.let(::renewLease) ?: publish()
                        syncSnapshot = fresh
                    }
                    failures = 0
                    if (useLegacy) delay(5_000)
                } catch (http: CcPresenceUnavailable) {
                    // Unavailability switches to the bridge endpoint only before any presence
                    // snapshot exists; afterwards it waits 5 s and retries presence with no base.
                    if (reducer.snapshot == null) useLegacy = true else {
                        delay(5_000)
                        syncSnapshot = null
                    }
                } catch (c: CancellationException) {
                    throw c
                } catch (_: Exception) {
                    if (!isActive || target() != target || generation != reducer.generation) break
                    lastProbeSucceeded = false
                    _probeReachedServer.value = false
                    // Backoff is 2^failures seconds, capped at 120: 2, 4, 8 … 64, then 128 clamps
                    // to 120 from the seventh failure on.
                    failures = minOf(failures + 1, 7)
                    delay((1L shl failures).coerceAtMost(120L) * 1000L)
                    syncSnapshot = null
                }
            } while (isActive && (display.mode.value == "claudecode" || observers.isNotEmpty()))
            // Only the current generation clears the handle, so an older job never wipes a newer
            // job's reference.
            if (generation == reducer.generation) task = null
        }
    }

    private fun refreshBinding() {
        // Only one binding fetch runs at a time, and only in the foreground.
        if (bindingTask != null || !foreground) return
        val target = target() ?: return
        val generation = reducer.generation
        bindingTask = scope.launch {
            try {
                val bridge = api.getCCBridge(scope = target)
                // The fetched binding is dropped if the target or generation moved on while it was
                // in flight.
                if (isActive && generation == reducer.generation && target() == target) _bridgeInfo.value = bridge
            } catch (c: CancellationException) {
                throw c
            } catch (_: Exception) {
                // keep the previous binding info on failure
            } finally {
                if (generation == reducer.generation) bindingTask = null
            }
        }
    }

    /**
     * lastAnswer is the raw reducer answer; online exposes it only while the lease is fresh or,
     * with no presence snapshot, before the legacy deadline, and is null otherwise.
     */
    internal fun publish() {
        _snapshot.value = reducer.snapshot
        _lastAnswer.value = reducer.online
        val live = reducer.online
        _online.value = live.takeIf {
            lease.isFresh(SystemClock.elapsedRealtime()) ||
                (reducer.snapshot == null && SystemClock.elapsedRealtime() < legacyValidUntil)
        }
        _bridgeOnline.value = _online.value == true
        // Reached-server requires both a successful last probe and a published answer.
        _probeReachedServer.value = lastProbeSucceeded && _online.value != null
    }

    private fun renewLease(durationMillis: Long) {
        // Only one expiry is pending at a time; when it fires, publish re-evaluates freshness so
        // online turns null unless a newer renewal arrived.
        expiryTask?.cancel()
        expiryTask = scope.launch { delay(durationMillis.coerceAtLeast(0)); publish() }
        publish()
    }

    /**
     * Without clear, the reducer keeps its last snapshot. Clear also drops the draft and session
     * device choices once no user is signed in.
     */
    private fun stop(clear: Boolean = false) {
        task?.cancel(); task = null
        bindingTask?.cancel(); bindingTask = null
        // Clearing resets the reducer to no scope and drops lease, legacy window, bridge info and
        // probe flags before publishing the empty state.
        if (clear) {
            lastProbeSucceeded = false
            _probeReachedServer.value = false
            reducer.begin(null)
            lease = CcPresenceLease()
            legacyValidUntil = 0
            expiryTask?.cancel()
            _bridgeInfo.value = null
            if (auth.currentUserId == null) {
                draftDeviceId = null
                sourceSessionId = null
                sourceDeviceId = null
            }
            publish()
        } else reducer.cancel()
    }
}
