/*
 * Drives one remote-desktop connection at a time by feeding events into
 * RemoteRecoveryMachine.reduce and carrying out the effects it returns: starting or cancelling a
 * session attempt, resetting the wait budget, polling host status and closing the cloud session.
 * Each launched coroutine captures the current version as a ticket, and attempt work also captures
 * attemptSerial. connect, release and close bump version, and cancelAttempt bumps attemptSerial,
 * so older work stops at check or discards its result. After each dispatch, publish folds the
 * recovery phase and the latest media snapshot into the single state flow. Input, display and
 * clipboard calls go to the live RemoteMediaSession and do nothing while none exists.
 */
package com.belmevo.app.ui.remote

import com.belmevo.app.ui.remote.files.RemoteFileEndpoint
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * sleep is injected but paces only the host poll loop; awaitApproval and watchDeadline call delay
 * directly, and nowMillis drives failure explanation expiry.
 */
class RemoteSessionController(
    private val scope: CoroutineScope,
    internal val operations: RemoteSessionOperations,
    private val mutableMode: MutableStateFlow<RemoteInteractionMode> =
        MutableStateFlow(RemoteInteractionMode.Trackpad),
    private val makeEngine: ((RemotePeerEvent) -> Unit) -> RemotePeerEngine,
    internal val sleep: suspend (Long) -> Unit = { delay(it) },
    private val clipboard: RemoteClipboardHost? = null,
    private val files: RemoteFileEndpoint? = null,
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val failureObservationTimeoutMillis: Long = 3_000L,
    private val wallpaper: WallpaperCacheBinding? = null
) {
    // Backing flow for state; in this class only publish writes it.
    private val mutable = MutableStateFlow(RemoteMediaState())
    internal val creation = RemoteSessionCreationOwner()
    val state: StateFlow<RemoteMediaState> = mutable.asStateFlow()
    val interactionMode: StateFlow<RemoteInteractionMode> = mutableMode.asStateFlow()
    // Connection ticket bumped by connect, release and close; owns compares against it so
    // coroutines from an earlier connection stop acting.
    private var version = 0L
    // Null before the first connect and after release, which makes startAttempt, observeHost and
    // observeFailedHost return early.
    private var host: String? = null
    private var quality = RemoteQualityProfile.Balanced
    // In this class it is replaced by dispatch, except in close without a host, which forces Ended
    // directly.
    internal var recovery = RemoteRecoveryState()
    private var clock: Job? = null
    private var poll: Job? = null
    private var observation: Job? = null
    private var cleanup: Job? = null
    // Completes when the previous connection's cleanup job does; the clock waits on it and each
    // attempt is handed it.
    private var startGate: Job? = null
    internal var attempt: Job? = null
    // Joins the last cancelled attempt and its closing media; closeCloud waits on it so the cloud
    // close follows local teardown.
    private var retiring: Job? = null
    private var failureObservation: Job? = null
    private var media: RemoteMediaSession? = null
    // Latest snapshot from the running attempt, or the AwaitingAuthorization placeholder; publish
    // reads it only in Live and Attempting.
    internal var attemptMedia: RemoteMediaState? = null
    // Bumped by every cancelAttempt; runAttempt and observeFailedHost compare their captured
    // serial to drop work of a replaced attempt.
    internal var attemptSerial = 0L
    // Remembered so a session created later starts with the current network and thermal settings.
    private var cellular = false
    private var thermalLimited = false
    // Wait budget in nanoseconds; only spent while the deadline is visible to the user.
    private var remainingWaitNs = 45_000_000_000L
    // Kept only while dispatch leaves the controller Stopped, foregrounded and not known offline;
    // watchDeadline drops it once expiresAt passes.
    private var failureExplanation: RemoteFailureExplanation? = null

    val recoveryState: RemoteRecoveryState
        get() = recovery

    val sessionId: String?
        get() = media?.sessionId

    val inputTarget: RemoteInputTarget?
        get() = media?.inputTarget

    fun interactionMode(value: RemoteInteractionMode) {
        // Gestures are cancelled first so nothing begun under the old mode stays in progress after
        // the switch.
        cancelGestures()
        mutableMode.value = value
    }

    // True only while this ticket is the latest version and operations still reports itself
    // current; either change stops launched loops and discards results.
    internal fun owns(ticket: Long): Boolean = version == ticket && operations.isCurrent()

    // Throws a cancellation when the coroutine was cancelled or the ticket lost ownership, so
    // suspend steps abort between network calls.
    internal suspend fun check(ticket: Long) {
        currentCoroutineContext().ensureActive()
        if (!owns(ticket)) throw CancellationException("remote_attempt_replaced")
    }

    fun connect(hostId: String, quality: RemoteQualityProfile) {
        // Reconnecting to the same host while recovery is underway only foregrounds the session
        // instead of restarting it.
        if (hostId == this.host && recovery.phase in recovering) {
            foreground(true)
            return
        }
        // With an existing host, release tears down the old connection and yields its cleanup job;
        // otherwise any close still in progress is waited for.
        val previous = if (this.host != null) release() else cleanup
        val ticket = ++version
        this.host = hostId
        this.quality = quality
        startGate = scope.launch {
            previous?.join()
        }
        // The clock starts only after the gate, so teardown time of the previous connection is not
        // spent from the wait budget.
        clock = scope.launch {
            startGate?.join()
            watchDeadline(ticket)
        }
        dispatch(RemoteRecoveryEvent.Connect)
    }

    fun retry(): Boolean {
        val activeHost = host
        // Accepted only while Waiting or Stopped with a host; false tells the caller nothing
        // happened.
        if (activeHost == null || recovery.phase !in setOf(RemoteRecoveryPhase.Waiting, RemoteRecoveryPhase.Stopped)) return false
        dispatch(RemoteRecoveryEvent.UserRetry)
        return true
    }

    fun networkPath(available: Boolean, signature: String) {
        dispatch(RemoteRecoveryEvent.Network(RemoteNetworkPath(available, signature)))
    }

    internal fun dispatch(event: RemoteRecoveryEvent) {
        // The new state is stored before effects run, and effects run in the reducer's order, so
        // each one sees the updated recovery.
        val transition = RemoteRecoveryMachine.reduce(recovery, event)
        recovery = transition.state
        transition.effects.forEach { effect ->
            when (effect) {
                is RemoteRecoveryEffect.StartAttempt -> startAttempt(effect.delayMillis)
                RemoteRecoveryEffect.CancelAttempt -> cancelAttempt()
                // Refills the 45 second budget that watchDeadline spends.
                RemoteRecoveryEffect.ResetDeadline -> remainingWaitNs = 45_000_000_000L
                RemoteRecoveryEffect.ObserveHost -> observeHost()
                RemoteRecoveryEffect.CloseCloudSession -> closeCloud()
            }
        }
        // A Stopped, foregrounded controller whose network is not known to be down keeps its
        // pending failure lookup and explanation; a null network counts as available.
        if (
            recovery.phase == RemoteRecoveryPhase.Stopped &&
            recovery.foreground &&
            recovery.network?.available != false
        ) {
            syncPolling()
            publish()
            return
        }
        // Any other state stops the failure lookup and drops its explanation.
        failureObservation?.cancel()
        failureObservation = null
        failureExplanation = null
        syncPolling()
        publish()
    }

    private fun cancelAttempt(): Job? {
        // Bumping the serial first makes the old attempt fail its serial checks even while still
        // running.
        attemptSerial += 1
        val job = attempt
        attempt = null
        job?.cancel()
        // Media is closed and detached at once so input calls stop reaching it.
        val closing = media?.close()
        this.media = null
        attemptMedia = null
        // Returns null when there is nothing to wait for; retiring then keeps its earlier value.
        if (job == null && closing == null) return null
        // NonCancellable detaches the join from the scope's job, so cancelling the scope does not
        // stop it.
        retiring = scope.launch(NonCancellable) {
            job?.join()
            closing?.join()
        }
        return retiring
    }

    private fun startAttempt(delayMillis: Long) {
        val server = host ?: return
        val ticket = version
        // The old attempt is cancelled before attemptSerial is read, so the new attempt captures
        // the bumped serial.
        val previous = cancelAttempt()
        val serial = attemptSerial
        val gate = startGate
        val value = quality
        // The runner gets the retiring job and the start gate along with the ticket and serial it
        // must keep owning.
        val watched = scope.launch { StartAttemptRunner(previous, gate, delayMillis, this@RemoteSessionController, ticket, server, value, serial)() }
        attempt = watched
    }

    private fun syncPolling() {
        if (!recovery.pollsHost) {
            poll?.cancel()
            poll = null
            observation?.cancel()
            observation = null
            return
        }
        // One poll loop at a time; an active loop is left running.
        if (poll?.isActive == true) return
        val ticket = version
        // Dispatches PollDue at once, then every 5 seconds, until the ticket is replaced or
        // pollsHost turns false and syncPolling cancels the loop.
        poll = scope.launch {
            while (owns(ticket)) {
                dispatch(RemoteRecoveryEvent.PollDue)
                sleep(5_000L)
            }
        }
    }

    private fun observeHost() {
        val server = host ?: return
        // Only one host status request runs at a time; ObserveHost effects arriving meanwhile are
        // ignored.
        if (observation?.isActive == true) return
        val ticket = version
        observation = scope.launch {
            val result = try {
                Result.success(operations.hostStatus(server))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Result.failure(error)
            }
            // A result arriving after a reconnect or after polling stopped is dropped.
            if (!owns(ticket) || !recovery.pollsHost) return@launch
            // Cleared before dispatch so a follow-up ObserveHost effect can launch a new request.
            observation = null
            val event = result.exceptionOrNull()?.let {
                RemoteRecoveryEvent.HostObservationFailed(
                    it is RemoteApiException && (it.status == 401 || it.status == 403)
                )
            } ?: RemoteRecoveryEvent.HostObserved(result.getOrThrow())
            dispatch(event)
        }
    }

    internal fun observeFailedHost(reason: String) {
        val server = host
        // Runs only for a Stopped, foregrounded controller with a host and a network not known to
        // be down.
        if (server == null || recovery.phase != RemoteRecoveryPhase.Stopped || !recovery.foreground) return
        if (recovery.network?.available == false) return
        val ticket = version
        val serial = attemptSerial
        failureObservation?.cancel()
        failureExplanation = null
        failureObservation = scope.launch {
            val observed = try {
                // Bounded by failureObservationTimeoutMillis, 3 seconds by default; on timeout the
                // result is null.
                withTimeoutOrNull(failureObservationTimeoutMillis) {
                    explainFailure(server)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A 401 or 403 becomes a forbidden explanation stamped with the current time; any
                // other error gives none.
                if ((error as? RemoteApiException)?.status in setOf(401, 403)) {
                    RemoteFailureExplanation.forbidden(nowMillis())
                } else {
                    null
                }
            }
            // Rechecked after the wait: applied only if the same connection, attempt, host,
            // foreground, network and failure code still hold.
            if (
                isActive &&
                owns(ticket) &&
                serial == attemptSerial &&
                host == server &&
                recovery.foreground &&
                recovery.network?.available != false &&
                recovery.phase == RemoteRecoveryPhase.Stopped &&
                recovery.failureCode == reason
            ) {
                // An explanation already expired on arrival is not stored.
                failureExplanation = observed?.takeIf { nowMillis() < it.expiresAt }
                publish()
            }
        }
    }

    // Chains each cloud close after the previous cleanup and the retiring attempt, so close
    // requests run one after another and after local teardown.
    private fun closeCloud() {
        val request = cleanup
        val waiting = retiring
        cleanup = scope.launch(NonCancellable) {
            request?.join()
            waiting?.join()
            closeCloudSession()
        }
    }

    // Derives the published state from the recovery phase; only Live and Attempting use the
    // attempt's snapshot.
    internal fun publish() {
        val current = attemptMedia
        mutable.value = when (recovery.phase) {
            RemoteRecoveryPhase.Idle -> RemoteMediaState()
            RemoteRecoveryPhase.Ended -> RemoteMediaState(phase = RemoteControllerPhase.Ended)
            RemoteRecoveryPhase.Stopped -> {
                RemoteMediaState(
                    phase = RemoteControllerPhase.Failed,
                    failureCode = recovery.failureCode,
                    failureExplanation = failureExplanation?.takeIf {
                        nowMillis() < it.expiresAt
                    }
                )
            }
            RemoteRecoveryPhase.Waiting ->
                RemoteMediaState(
                    phase = RemoteControllerPhase.Failed,
                    failureCode = recovery.failureCode,
                    recoveryWaiting = true,
                    recoveryWait = recovery.wait
                )
            RemoteRecoveryPhase.Parked ->
                RemoteMediaState(
                    phase = RemoteControllerPhase.Reconnecting,
                    recoveryParked = true
                )
            // Live without a snapshot yet shows Reconnecting.
            RemoteRecoveryPhase.Live -> current ?: RemoteMediaState(
                phase = RemoteControllerPhase.Reconnecting
            )
            RemoteRecoveryPhase.Attempting -> {
                // Example: rebuildsUsed 2 with a snapshot in Signaling publishes Reconnecting with
                // rebuildAttempt 2; no snapshot and rebuildsUsed 0 publishes Requesting.
                val attempts = recovery.rebuildsUsed
                when {
                    current == null ->
                        RemoteMediaState(
                            phase = if (attempts > 0) {
                                RemoteControllerPhase.Reconnecting
                            } else {
                                RemoteControllerPhase.Requesting
                            },
                            rebuildAttempt = attempts
                        )
                    // During a rebuild, phases in rebuildProgress are relabeled Reconnecting;
                    // others, such as Viewing, pass through unchanged.
                    attempts > 0 &&
                        current.phase in rebuildProgress -> current.copy(
                        phase = RemoteControllerPhase.Reconnecting,
                        rebuildAttempt = attempts
                    )
                    else -> current
                }
            }
        }
    }

    // Creates the cloud session through creation, passing an ownership check and callbacks for
    // create, list and close.
    private suspend fun createOwned(
        server: String,
        quality: RemoteQualityProfile,
        ticket: Long
    ): RemoteSessionBootstrap {
        val deviceId = operations.deviceId()
        check(ticket)
        // One operation id per createOwned call, reused for every create request made within it.
        val operationId = UUID.randomUUID().toString()
        return creation.create(
            host = server,
            device = deviceId,
            requestedQuality = quality,
            checkActive = { if (!owns(ticket)) throw CancellationException("remote_attempt_replaced") },
            createSession = { requestedDeviceId, requested ->
                operations.create(server, requestedDeviceId, requested, operationId)
            },
            list = { operations.list(server) },
            close = operations::close
        )
    }

    // Creates a session, runs its media and mirrors its state until cancelled; errors propagate to
    // the caller.
    internal suspend fun runAttempt(
        server: String,
        quality: RemoteQualityProfile,
        ticket: Long,
        serial: Long
    ) {
        val bootstrap = try {
            createOwned(server, quality, ticket)
        } catch (error: RemoteApiException) {
            // Only a 403 with reason remote_scope_denied leads into approval; every other API
            // error propagates.
            if (error.status != 403 || error.reason != "remote_scope_denied") throw error
            check(ticket)
            // The attempt may have been replaced while the first create was in flight.
            if (serial != attemptSerial) throw CancellationException("remote_attempt_replaced")
            // AwaitingAuthorization is in deadlinePaused, so the wait budget is not spent while
            // approval is pending.
            attemptMedia = RemoteMediaState(phase = RemoteControllerPhase.AwaitingAuthorization)
            publish()
            awaitApproval(server, ticket)
            // Creation is retried once after approval; a second failure propagates.
            createOwned(server, quality, ticket)
        }
        check(ticket)
        if (serial != attemptSerial) throw CancellationException("remote_attempt_replaced")
        // A session already closed, rejected or expired ends the attempt with
        // remote_session_not_accepted, a reason terminal lists.
        if (bootstrap.session.state in setOf("closed", "rejected", "expired")) {
            throw RemoteWireException("remote_session_not_accepted")
        }

        val session = RemoteMediaSession(
            ownerScope = scope,
            bootstrap = bootstrap,
            makeEngine = makeEngine,
            openSignal = { operations.signal(bootstrap) },
            accountCurrent = { owns(ticket) && serial == attemptSerial },
            cellular = cellular,
            clipboardHost = clipboard,
            lookupHostFeatures = {
                operations.list(server).firstOrNull { session -> session.id == bootstrap.session.id }?.hostFeatures
            },
            files = files,
            refreshHostFeatures = { operations.session(bootstrap.session.id)?.hostFeatures },
            wallpaper = wallpaper
        )
        // Stored before start so input, foreground and network calls reach it at once.
        media = session
        // Applies the thermal flag recorded before the session existed.
        session.thermal(thermalLimited)
        try {
            // Waits for the foreground change to be applied before starting.
            session.foreground(recovery.foreground).join()
            session.start()
            // Snapshots are published only while this attempt still owns the controller;
            // collection lasts until cancellation or the end of the flow.
            session.state.collect { snapshot ->
                if (owns(ticket) && serial == attemptSerial) {
                    attemptMedia = snapshot
                    publish()
                }
            }
        } finally {
            // Closing is awaited under NonCancellable so teardown finishes even when the attempt
            // was cancelled.
            withContext(NonCancellable) {
                session.close().join()
            }
            // Cleared only if no newer session has replaced it.
            if (media === session) media = null
        }
    }

    // True for any 401 or 403, for reasons the recovery policy calls terminal or the lifecycle
    // policy won't reconnect, and for the listed reasons.
    internal fun terminal(error: Exception, reason: String): Boolean =
        (error is RemoteApiException && (error.status == 401 || error.status == 403))
            || RemoteRecoveryPolicy.isTerminal(reason) ||
            !RemoteLifecyclePolicy.shouldReconnect(reason) || reason in setOf(
            "remote_approval_denied",
            "remote_approval_timeout",
            "remote_session_not_accepted",
            "remote_session_limit",
            "remote_session_request_conflict",
            "remote_session_agent_control"
        )

    private suspend fun awaitApproval(server: String, ticket: Long) {
        val request = operations.requestApproval(server)
        check(ticket)
        // Polls up to 100 times, at once and then every second, so about 99 seconds before
        // remote_approval_timeout; unlisted statuses keep polling.
        repeat(100) { index ->
            if (index > 0) delay(1_000L)
            check(ticket)
            val snapshot = operations.approval(request.id)
            check(ticket)
            when (snapshot.status) {
                "approved" -> return
                "denied" -> throw RemoteWireException("remote_approval_denied")
                "expired" -> throw RemoteWireException("remote_approval_timeout")
            }
        }
        throw RemoteWireException("remote_approval_timeout")
    }

    // Ticks every 250 ms for one ticket: closes when operations stops being current, expires the
    // failure explanation and spends the wait budget.
    private suspend fun watchDeadline(ticket: Long) {
        var at = System.nanoTime()
        while (version == ticket) {
            delay(250L)
            if (!operations.isCurrent()) {
                close()
                return
            }
            failureExplanation?.let {
                if (nowMillis() >= it.expiresAt) {
                    failureExplanation = null
                    publish()
                }
            }
            val now = System.nanoTime()
            // Clamped so a non-increasing nanoTime reading never adds budget back.
            val elapsed = (now - at).coerceAtLeast(0)
            at = now
            // Time counts only in foreground, while recovery owns the deadline and the published
            // phase is outside deadlinePaused; example: four countable ticks spend about 1 of the
            // 45 seconds.
            val canExpire = recovery.foreground && recovery.ownsDeadline && mutable.value.phase !in deadlinePaused
            if (canExpire) remainingWaitNs -= elapsed
            // Once spent, DeadlineExpired is dispatched on each countable tick until a
            // ResetDeadline effect refills the budget.
            if (canExpire && remainingWaitNs <= 0) dispatch(RemoteRecoveryEvent.DeadlineExpired)
        }
    }

    fun foreground(value: Boolean) {
        // The live session is told first; the machine then chooses effects.
        media?.foreground(value)
        dispatch(RemoteRecoveryEvent.Foreground(value))
    }

    fun network(usesCellular: Boolean) {
        // Kept for sessions created later, which receive it at construction.
        cellular = usesCellular
        media?.network(usesCellular)
    }

    fun thermal(limited: Boolean) {
        thermalLimited = limited
        media?.thermal(limited)
    }

    fun present(context: String, width: Int, height: Int, marker: Long?) {
        media?.present(context, width, height, marker)
    }

    fun refreshFileSupport() {
        media?.refreshHostFeatures()
    }

    suspend fun observeAgent(enabled: Boolean): Boolean =
        media?.observeAgent(enabled) == true

    suspend fun resolveAgent(
        target: RemoteAgentContext,
        bindingSessionId: String? = null
    ): RemoteAgentContext? = media?.resolveAgent(target, bindingSessionId)

    suspend fun commitText(value: String, target: RemoteInputTarget): Boolean =
        media
            ?.takeIf { it.sessionId == target.sessionId && operations.isCurrent() }
            ?.commitText(value, target) == true

    suspend fun restoreDictation(
        deleteCount: Int,
        replacement: String,
        target: RemoteInputTarget
    ): Boolean = media
        ?.takeIf { it.sessionId == target.sessionId && operations.isCurrent() }
        ?.restoreDictation(deleteCount, replacement, target) == true

    suspend fun sendClipboard(content: RemoteClipboardContent): Boolean =
        media
            ?.takeIf { operations.isCurrent() }
            ?.sendClipboard(content) == true

    fun imeText(value: String) {
        media?.imeText(value)
    }

    fun text(value: String) {
        media?.text(value)
    }

    fun voiceReturn() {
        media?.voiceReturn()
    }

    fun beginMotion(atMillis: Long) {
        media?.beginMotion(atMillis)
    }

    fun trackpadMotion(dx: Double, dy: Double, atMillis: Long) {
        media?.trackpadMotion(dx, dy, atMillis)
    }

    fun endMotion() {
        media?.endMotion()
    }

    fun drag(down: Boolean) {
        media?.drag(down)
    }

    fun cancelGestures() {
        media?.cancelGestures()
    }

    fun key(code: Int, modifiers: Int, down: Boolean) {
        media?.key(code, modifiers, down)
    }

    fun pressKey(code: Int, modifiers: Int = 0) {
        media?.pressKey(code, modifiers)
    }

    fun tap(
        secondary: Boolean = false,
        point: RemotePointerPoint? = null,
        clickCount: Int? = null
    ) {
        media?.tap(secondary, point, clickCount)
    }

    fun move(dx: Double, dy: Double) {
        media?.move(dx, dy)
    }

    fun scroll(dx: Double, dy: Double) {
        media?.scroll(dx, dy)
    }

    fun directTouch(point: RemotePointerPoint, phase: RemoteTouchPhase) {
        media?.directTouch(point, phase)
    }

    fun selectDisplay(id: String) {
        media?.selectDisplay(id)
    }

    fun togglePrivacyScreen() {
        media?.togglePrivacyScreen()
    }

    fun setPrivacy(settings: RemotePrivacySettings) {
        media?.setPrivacy(settings)
    }

    // Dispatches Exit, then bumps version and cancels every per-connection loop. Returns the
    // cleanup job current after Exit, including any close Exit's effects launched.
    private fun release(): Job? {
        dispatch(RemoteRecoveryEvent.Exit)
        version += 1
        host = null
        clock?.cancel()
        clock = null
        startGate?.cancel()
        startGate = null
        poll?.cancel()
        poll = null
        observation?.cancel()
        observation = null
        return cleanup
    }

    // Returns a job that finishes with the cloud close. Without a host, Ended is forced without
    // running the machine and an existing cleanup is reused.
    fun close(): Job {
        val hostValue = host
        if (hostValue == null) {
            version += 1
            recovery = recovery.copy(phase = RemoteRecoveryPhase.Ended)
            publish()
            return cleanup ?: scope.launch(NonCancellable) {
                closeCloudSession()
            }.also { cleanup = it }
        }
        // If release left no cleanup job, a close is launched here.
        val request = release() ?: scope.launch(NonCancellable) {
            closeCloudSession()
        }.also { cleanup = it }
        return request
    }

    // Capped at 5 seconds and run under NonCancellable, so the caller's cancellation does not
    // interrupt it.
    internal suspend fun closeCloudSession() {
        withContext(NonCancellable) {
            withTimeoutOrNull(5_000L) {
                closeOwnedResult()
            }
        }
    }

    private companion object {
        /**
         * Phases in which connect to the same host only foregrounds.
         */
        val recovering = setOf(
            RemoteRecoveryPhase.Attempting,
            RemoteRecoveryPhase.Live,
            RemoteRecoveryPhase.Parked,
            RemoteRecoveryPhase.Waiting
        )
        /**
         * Published phases during which watchDeadline does not spend the wait budget.
         */
        val deadlinePaused = setOf(
            RemoteControllerPhase.Viewing,
            RemoteControllerPhase.Controlling,
            RemoteControllerPhase.AwaitingAuthorization,
            RemoteControllerPhase.Failed
        )
        /**
         * Media phases shown as Reconnecting during a rebuild attempt.
         */
        val rebuildProgress = setOf(
            RemoteControllerPhase.Requesting,
            RemoteControllerPhase.Signaling,
            RemoteControllerPhase.Connecting,
            RemoteControllerPhase.Reconnecting
        )
    }
}
