/*
 * Loads the remote host list for the current subscription account, keeps it sorted, and runs a
 * per-host privacy-release flow on top of it. In init, account, visibility and foreground flows
 * are combined so that a user switch resets all per-account state, losing observation suspends
 * work, and regaining it triggers load. Both load and refreshForPrivacy read hosts with an 8
 * second timeout and pass results to applyLoaded, which drops stale reads by readSequence and
 * decides which privacy releases survive. Counters such as requestGeneration, retryGeneration and
 * the per-host operation numbers let late coroutines see that they are outdated and stop without
 * writing state.
 */
package com.belmevo.app.ui.remote

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.subscription.AccountSubscriptionState
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

@HiltViewModel
class RemoteHostListViewModel @Inject constructor(
    internal val accounts: AccountSubscriptionStore,
    private val covers: RemoteHostCoverRepository,
    internal val roomLink: RemoteRoomLink,
    private val history: RemoteConnectionHistoryStore,
    private val remoteApi: RemoteControlApi,
) : ViewModel() {
    /**
     * Single holder of UI state; every change replaces the whole value through copy or a state
     * helper.
     */
    internal val mutable = MutableStateFlow(RemoteHostListState())
    val state: StateFlow<RemoteHostListState> = mutable.asStateFlow()
    val account: StateFlow<AccountSubscriptionState> = accounts.state
    internal val selected = MutableStateFlow<RemoteHost?>(null)
    val sessionHost: StateFlow<RemoteHost?> = selected.asStateFlow()
    val wallpaperRevision: StateFlow<Long> = covers.revision
    /**
     * Each load takes a new value; suspendRefresh and a user switch also bump it, so loadCurrent
     * fails for any load started before them.
     */
    private var requestGeneration = 0L
    /**
     * Incremented once per host read, by load or refreshForPrivacy; observationAfter thresholds
     * are values of this counter.
     */
    private var readSequence = 0L
    private var operationSequence = 0L
    /**
     * Generation of the load in flight, or null; load refuses to start while it is set, so at most
     * one load runs at a time.
     */
    private var activeRequest: Long? = null
    internal var retryJob: Job? = null
    internal var retryGeneration = 0L
    private var expiryJob: Job? = null
    internal val visible = MutableStateFlow(false)
    private val foreground = MutableStateFlow(false)
    /**
     * Operation number of the latest releasePrivacy call per host; privacy coroutines compare
     * against it to learn that they were replaced.
     */
    internal val privacyOperations = mutableMapOf<String, Long>()
    internal val privacyDeadlines = mutableMapOf<String, Job>()
    /**
     * Per-host read threshold: applyLoaded keeps a host's current release only for reads whose
     * sequence is at or below it. For example, with 7 stored, read 7 keeps the entry and read 8
     * drops it. Long.MAX_VALUE keeps it for every read.
     */
    internal val observationAfter = mutableMapOf<String, Long>()
    /**
     * Account whose data the state currently holds; init compares its userId to spot a user
     * switch.
     */
    internal var owner = accounts.state.value.account
    internal val privacyJobs = mutableMapOf<String, Job>()

    init {
        viewModelScope.launch {
            // observing is true when either visible or foreground is true; distinctUntilChanged
            // passes only triples that changed.
            combine(
                accounts.state
                    .map { it.account }
                    .distinctUntilChanged(),
                visible,
                foreground,
            ) { subscriptionAccount, isVisible, isForeground ->
                Triple(subscriptionAccount.userId, subscriptionAccount, isVisible || isForeground)
            }
                .distinctUntilChanged()
                .onEach { (userId, subscriptionAccount, observing) ->
                    if (userId != owner.userId) {
                        // On a user switch, every counter is bumped and every job cancelled, so no
                        // pending coroutine for the old account passes its current-check, and then
                        // the state is reset to empty.
                        requestGeneration += 1
                        activeRequest = null
                        retryGeneration += 1
                        retryJob?.cancel()
                        retryJob = null
                        privacyJobs.values.forEach(Job::cancel)
                        privacyJobs.clear()
                        privacyOperations.clear()
                        observationAfter.clear()
                        privacyDeadlines.values.forEach(Job::cancel)
                        privacyDeadlines.clear()
                        owner = subscriptionAccount
                        expiryJob?.cancel()
                        mutable.value = RemoteHostListState()
                    }
                    // onEach runs before collectLatest receives the value, so in-flight work is
                    // stopped before the collector decides whether to load.
                    if (!observing) {
                        suspendRefresh()
                    }
                }
                .collectLatest { (userId, _, observing) ->
                    if (observing && userId != null) {
                        load()
                    }
                }
        }
    }

    fun selectSession(host: RemoteHost?) {
        selected.value = host
    }

    /**
     * The account is captured when the recorder is created, not when it runs. When history.record
     * returns true, the hosts are re-sorted, since sortedHosts ranks history.lastHost() first.
     */
    fun connectionRecorder(hostId: String): () -> Unit {
        val subscriptionAccount = accounts.state.value.account
        return {
            if (history.record(subscriptionAccount, hostId, state.value.hosts.map { it.id }.toSet())) {
                mutable.value = mutable.value.copy(hosts = sortedHosts(state.value.hosts))
            }
        }
    }

    /**
     * Order: the last host first, then online before offline, then display name ignoring case,
     * then id. For example, B online, a offline, C online with last host a gives a, B, C.
     */
    private fun sortedHosts(hosts: List<RemoteHost>): List<RemoteHost> {
        val lastHost = history.lastHost()
        return hosts.sortedWith(compareByDescending<RemoteHost> { it.id == lastHost }.thenByDescending { it.online }.thenBy(String.CASE_INSENSITIVE_ORDER) { it.displayName }.thenBy { it.id })
    }

    /**
     * A null host returns null without calling the repository.
     */
    suspend fun cover(host: RemoteHost?): ByteArray? = host?.let { covers.load(it, accounts.state.value.account) }

    internal fun observing(): Boolean = visible.value || foreground.value

    fun setForeground(value: Boolean) {
        foreground.value = value
    }

    /**
     * Suspending before visible changes stops in-flight loads without waiting for the combined
     * flow to emit. Becoming visible also asks the room link to connect for the current account.
     */
    fun setVisible(value: Boolean) {
        if (!value && !foreground.value) suspendRefresh()
        visible.value = value
        if (value) viewModelScope.launch { roomLink.ensureConnected(accounts.state.value.account) }
    }

    fun dismissPrivacyNotices() {
        mutable.value = mutable.value.copy(inaccessiblePrivacyHosts = emptyMap())
    }

    /**
     * Does nothing when a load is active, nothing is observed, or no user is signed in.
     */
    fun refresh() {
        viewModelScope.launch { load() }
    }

    fun releasePrivacy(hostId: String) {
        val subscriptionAccount = accounts.state.value.account
        val host = mutable.value.hosts.firstOrNull { it.id == hostId }
        // Requires a listed host, a signed-in user, an unchanged owner and a state that allows
        // release.
        if (host == null || subscriptionAccount.userId == null || owner != subscriptionAccount ||
            !mutable.value.canReleasePrivacy(host)
        ) return
        privacyJobs.remove(hostId)?.cancel()
        val operation = ++operationSequence
        privacyOperations[hostId] = operation
        // Long.MAX_VALUE makes every read during the request keep the Unlocking entry.
        observationAfter[hostId] = Long.MAX_VALUE
        privacyDeadlines.remove(hostId)?.cancel()
        val startedAt = System.currentTimeMillis()
        // A 20 second watchdog: if this operation is still Unlocking, it moves to Waiting, and the
        // threshold is reset so later reads can replace it.
        privacyDeadlines[hostId] =
            viewModelScope.launch {
                delay(20_000)
                if (accounts.state.value.account == subscriptionAccount &&
                    privacyOperations[hostId] == operation &&
                    mutable.value.privacyReleases[hostId] is RemotePrivacyRelease.Unlocking
                ) {
                    mutable.value =
                        mutable.value.withPrivacyRelease(hostId, RemotePrivacyRelease.Waiting)
                    observationAfter[hostId] = readSequence
                }
            }
        // Unlocking is set before the request is launched; the watchdog cannot act sooner because
        // of its delay.
        mutable.value = mutable.value.withPrivacyRelease(
            hostId,
            RemotePrivacyRelease.Unlocking(startedAt),
        )
        privacyJobs[hostId] =
            viewModelScope.launch {
                try {
                    remoteApi.releasePrivacy(subscriptionAccount, hostId)
                } catch (error: CancellationException) {
                    // Coroutine cancellation is rethrown so it is not reported as a release
                    // failure.
                    throw error
                } catch (error: Exception) {
                    // A failure for the current operation is shown, then reads after this point
                    // may replace it, and one refresh follows.
                    if (!isCurrentPrivacyOperation(subscriptionAccount, hostId, operation)) return@launch
                    val failed = RemoteHostPrivacy.failure(error)
                    mutable.value = mutable.value.withPrivacyRelease(hostId, failed)
                    observationAfter[hostId] = readSequence
                    refreshForPrivacy(subscriptionAccount)
                    return@launch
                }
                if (!isCurrentPrivacyOperation(subscriptionAccount, hostId, operation)) return@launch
                // After success, only reads started from now on can replace the release;
                // refreshForPrivacy increments readSequence first, so its read passes the
                // threshold.
                observationAfter[hostId] = readSequence
                if (!isActive || !isCurrentPrivacyOperation(subscriptionAccount, hostId, operation)) return@launch
                refreshForPrivacy(subscriptionAccount)
                // Polls every 1.5 seconds while the host stays Unlocking. The loop ends once
                // another state replaces Unlocking, or once expire with the current time returns a
                // different value, which is written.
                while (true) {
                    val current = mutable.value.privacyReleases[hostId]
                    if (current !is RemotePrivacyRelease.Unlocking) return@launch
                    val expired = RemoteHostPrivacy.expire(current, System.currentTimeMillis())
                    if (expired != current) {
                        mutable.value = mutable.value.withPrivacyRelease(hostId, expired)
                        return@launch
                    }
                    delay(1_500)
                    if (!isActive || !isCurrentPrivacyOperation(subscriptionAccount, hostId, operation)) return@launch
                    refreshForPrivacy(subscriptionAccount)
                }
            }
    }

    /**
     * Requires an active coroutine, the same account and an unchanged operation number for the
     * host.
     */
    private fun CoroutineScope.isCurrentPrivacyOperation(
        subscriptionAccount: SubscriptionAccount,
        hostId: String,
        operation: Long,
    ): Boolean = isActive && accounts.state.value.account == subscriptionAccount &&
        privacyOperations[hostId] == operation

    private fun applyLoaded(
        hosts: List<RemoteHost>,
        subscriptionAccount: SubscriptionAccount,
        sequence: Long,
    ) {
        // Stale reads are dropped before anything else is touched.
        if (mutable.value.isStale(sequence)) return
        val previousReleases = mutable.value.privacyReleases
        // Only observations completed after the delete request may mutate or complete a blackout.
        val retainedReleases = previousReleases.filterKeys { hostId ->
            sequence <= (observationAfter[hostId] ?: 0L)
        }
        val loaded = mutable.value.loaded(nextHosts = hosts, sequence = sequence)
        // Retained releases override those from loaded, because the right-hand map wins in +. They
        // are kept only for hosts still listed.
        mutable.value = loaded.copy(
            ownerUserId = subscriptionAccount.userId,
            privacyReleases = loaded.privacyReleases + retainedReleases.filterKeys { hostId -> hosts.any { it.id == hostId } },
        )
        // Tracking and jobs for hosts that left the list are dropped.
        val hostIds = hosts.map(RemoteHost::id).toSet()
        (privacyOperations.keys - hostIds).forEach { hostId ->
            privacyOperations.remove(hostId)
            observationAfter.remove(hostId)
            privacyJobs.remove(hostId)?.cancel()
            privacyDeadlines.remove(hostId)?.cancel()
        }
        scheduleExpiry(subscriptionAccount)
        // When a release newly turns Released, its deadline and old job are cancelled. After 2
        // seconds the entry is cleared and the operation forgotten, if it is still Released for
        // the same account.
        mutable.value.privacyReleases.forEach { (hostId, release) ->
            if (release == RemotePrivacyRelease.Released &&
                previousReleases[hostId] != RemotePrivacyRelease.Released
            ) {
                privacyDeadlines.remove(hostId)?.cancel()
                privacyJobs.remove(hostId)?.cancel()
                privacyJobs[hostId] =
                    viewModelScope.launch {
                        delay(2_000)
                        if (accounts.state.value.account == subscriptionAccount &&
                            mutable.value.privacyReleases[hostId] == RemotePrivacyRelease.Released
                        ) {
                            mutable.value =
                                mutable.value.withPrivacyRelease(hostId, null)
                            privacyOperations.remove(hostId)
                            observationAfter.remove(hostId)
                            privacyJobs.remove(hostId)
                        }
                    }
            }
        }
    }

    /**
     * Unlike load, this ignores activeRequest, leaves phase and retries alone, and drops timeouts
     * and errors silently. TimeoutCancellationException must be caught before
     * CancellationException because it is a subclass.
     */
    private suspend fun refreshForPrivacy(subscriptionAccount: SubscriptionAccount) {
        val sequence = ++readSequence
        val sortedHosts = try {
            val hosts = withTimeout(8_000) { remoteApi.hosts(subscriptionAccount) }
            sortedHosts(hosts)
        } catch (error: TimeoutCancellationException) {
            return
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            return
        }
        // A result read for an account that is no longer current is discarded.
        if (accounts.state.value.account != subscriptionAccount) return
        applyLoaded(sortedHosts, subscriptionAccount, sequence)
    }

    /**
     * Invalidates the in-flight load and any pending retry. LOADING falls back to IDLE, and other
     * phases are kept.
     */
    internal fun suspendRefresh() {
        requestGeneration += 1
        activeRequest = null
        expiryJob?.cancel()
        retryGeneration += 1
        retryJob?.cancel()
        retryJob = null
        mutable.value = mutable.value.copy(
            phase = if (mutable.value.phase == RemoteHostListState.Phase.LOADING) RemoteHostListState.Phase.IDLE else mutable.value.phase,
            refreshing = false,
        )
    }

    internal suspend fun load(silently: Boolean = false, fromRetry: Boolean = false): Boolean {
        val subscriptionAccount = accounts.state.value.account
        // Returns false without reading when nothing is observed, a load is active, or no user is
        // signed in.
        if (!observing() || activeRequest != null || subscriptionAccount.userId == null) return false
        val generation = ++requestGeneration
        activeRequest = generation
        val previous = mutable.value
        val sequence = ++readSequence
        mutable.value = mutable.value.started(silently).copy(ownerUserId = subscriptionAccount.userId)
        try {
            val hosts = withTimeout(8_000) { remoteApi.hosts(subscriptionAccount) }
            val sortedHosts = sortedHosts(hosts)
            // A load superseded while reading writes nothing.
            if (!loadCurrent(generation, subscriptionAccount)) return false
            // Bumping retryGeneration makes a running retry loop exit after this load returns. A
            // retry's own job is not cancelled here, since that would cancel the calling
            // coroutine.
            retryGeneration += 1
            if (!fromRetry) {
                retryJob?.cancel()
            }
            retryJob = null
            applyLoaded(sortedHosts, subscriptionAccount, sequence)
            return true
        } catch (error: TimeoutCancellationException) {
            if (loadCurrent(generation, subscriptionAccount)) {
                mutable.value = mutable.value.failed(L10n.remoteLoadFailed, sequence)
            }
            return false
        } catch (error: CancellationException) {
            if (loadCurrent(generation, subscriptionAccount)) {
                mutable.value = mutable.value.copy(
                    phase = previous.phase,
                    refreshing = previous.refreshing,
                )
            }
            throw error
        } catch (error: Exception) {
            if (!loadCurrent(generation, subscriptionAccount)) return false
            expiryJob?.cancel()
            val message = L10n.remoteLoadFailed
            // Only IOException counts as transient; a retry is scheduled only outside a retry and
            // when none is running.
            val transient = error is IOException
            // Transient failures while hosts are still listed show no error.
            mutable.value = mutable.value.failed(message, sequence).let { failed ->
                if (transient && failed.hosts.isNotEmpty()) failed.copy(error = null) else failed
            }
            if (transient && !fromRetry && retryJob?.isActive != true) scheduleRetry(message, subscriptionAccount)
            return false
        } finally {
            // Cleared only when this load still owns activeRequest; suspendRefresh or a user
            // switch may already have cleared it.
            if (activeRequest == generation) {
                activeRequest = null
                mutable.value = mutable.value.copy(refreshing = false)
            }
        }
    }

    private fun loadCurrent(generation: Long, subscriptionAccount: SubscriptionAccount): Boolean =
        activeRequest == generation && accounts.state.value.account == subscriptionAccount && observing()

    /**
     * Without a status receipt time there is nothing to schedule.
     */
    private fun scheduleExpiry(subscriptionAccount: SubscriptionAccount) {
        expiryJob?.cancel()
        val receivedAt = mutable.value.statusReceivedAt ?: return
        val hosts = mutable.value.hosts
        // Wake at each host's freshness deadline and once more 30 seconds after the status was received.
        val deadlines = (
            hosts.map { host ->
                RemoteHostStatus.freshnessDeadline(receivedAt, host.presenceExpiresAt)
            } + (receivedAt + 30_000L)
        ).distinct().sorted()
        // Past deadlines are skipped, and each wake bumps statusRevision. For example, receivedAt
        // 1000 with host deadlines 5000 and 40000 gives 5000, 31000, 40000. The loop stops after
        // the 31000 wake, so 40000 never fires.
        expiryJob =
            viewModelScope.launch {
                var now = System.currentTimeMillis()
                for (deadline in deadlines) {
                    if (deadline <= now) continue
                    delay(deadline - now)
                    if (!isActive || accounts.state.value.account != subscriptionAccount) return@launch
                    now = System.currentTimeMillis()
                    mutable.value =
                        mutable.value.copy(statusRevision = mutable.value.statusRevision + 1)
                    if (now >= receivedAt + 30_000L) break
                }
            }
    }

    private fun scheduleRetry(message: String, subscriptionAccount: SubscriptionAccount) {
        // This generation is tied to the loop; a successful load, suspendRefresh or a user switch
        // bumps retryGeneration and ends it.
        val generation = ++retryGeneration
        retryJob =
            viewModelScope.launch {
                // Up to three retries, 1, 2 and 5 seconds apart. The loop stops early once a load
                // succeeds.
                val delays = listOf(1_000L, 2_000L, 5_000L)
                for (index in delays.indices) {
                    delay(delays[index])
                    if (generation != retryGeneration || accounts.state.value.account != subscriptionAccount || !observing()) return@launch
                    // fromRetry stops a failing retry from scheduling another, so after three
                    // failures nothing more runs.
                    val loaded = load(silently = true, fromRetry = true)
                    if (generation != retryGeneration || accounts.state.value.account != subscriptionAccount) return@launch
                    if (loaded) return@launch
                }
            }
    }
}
