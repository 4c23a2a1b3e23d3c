/*
 * Keeps the connected-apps screen state for the signed-in account in one observable state flow and
 * drives it through the server calls that list, add, authorize, refresh and remove connections,
 * plus the browser sign-in round trip. On creation it restores the cached snapshot and any
 * unfinished sign-in from disk, and the refresh, run and callback paths wait on that restore
 * before they start. Every coroutine captures the account and an epoch counter and rechecks them
 * with valid before it writes, so switching accounts silently drops late results. Server mutations
 * queue behind one mutex and disk writes behind another, while a revision counter drops refresh
 * results that a mutation has overtaken.
 */
package com.belmevo.app.ui.connectedapps

import android.content.Context
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.remote.SupabaseAuth
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import com.belmevo.app.util.L10n
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * The internal constructor takes the server calls, the account lookup, storage, scope, dispatcher
 * and clock as plain values; unless a permission call is supplied, every permission request fails
 * with apps_permission_unavailable.
 */
@Singleton
class ConnectedAppsStore internal constructor(
    private val request: suspend (
        body: Map<String, String?>?,
        owner: SubscriptionAccount,
    ) -> ConnectedAppsResponse,
    private val currentAccount: () -> SubscriptionAccount,
    internal val persistence: ConnectedAppsPersistence,
    private val scope: CoroutineScope,
    private val io: CoroutineDispatcher,
    internal val now: () -> Long,
    private val permissionRequest: suspend (
        body: JSONObject,
        owner: SubscriptionAccount,
    ) -> JSONObject = { _, _ -> error("apps_permission_unavailable") },
) {
    // The state starts owned by whichever account is current at construction time.
    private val _state = MutableStateFlow(ConnectedAppsState(account = currentAccount()))
    val state: StateFlow<ConnectedAppsState> = _state.asStateFlow()
    // Completed once the initial disk restore has finished, whether or not it succeeded.
    private val ready = CompletableDeferred<Unit>()
    // Serializes every read and write of the persisted snapshot and pending sign-in.
    private val disk = Mutex()
    // Queues server mutations so that at most one run, callback completion or sign-in cancel talks
    // to the server at a time.
    private val mutations = Mutex()
    // Raised by every refresh, mutation and account change; a refresh applies its result only
    // while its own captured value is still the latest.
    private var revision = 0L
    private var permissionRevision = 0L
    // Raised only when the account changes or is cleared, which makes every guard captured earlier
    // fail valid.
    private var epoch = 0L
    // Makes each browser launch distinct, so a claim that carries an old nonce cannot take a newer
    // URL.
    private var launchNonce = 0L
    // Set when the app stops while a sign-in is pending; on resume it separates returning without
    // finishing from a normal callback.
    private var leftApp = false
    private var callbackArrived = false
    private var refreshing: Job? = null
    private var expiry: Job? = null
    // Records a refresh that was asked for while work was busy; finishKey starts it once the last
    // key is released and no sign-in is pending.
    private var refreshWanted = false

    // Production wiring: the scope runs on the main dispatcher under a SupervisorJob, so one
    // failed child coroutine does not cancel the others, and disk work moves to the IO dispatcher
    // only inside withContext.
    @Inject
    constructor(
        api: QuanemexCloudAPI,
        auth: SupabaseAuth,
        accounts: AccountSubscriptionStore,
        @ApplicationContext context: Context,
    ) : this(
        request = api::connectedAppsRequest,
        currentAccount = { auth.requestAccount },
        persistence = FileConnectedAppsPersistence(context),
        scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
        io = Dispatchers.IO,
        now = { System.currentTimeMillis() },
        permissionRequest = api::appPermissionsRequest,
    ) {
        scope.launch { AccountActivation(accounts, this@ConnectedAppsStore).run() }
    }

    // The account and epoch are captured before the launch, so if the account changes while the
    // disk load runs, the stale cache is never published.
    init {
        val owner = currentAccount()
        val guard = epoch
        scope.launch {
            try {
                val (snapshot, pending) = disk.withLock {
                    withContext(io) { CachedConnectedApps(owner, this@ConnectedAppsStore).load() }
                }
                // A missing snapshot leaves loaded false and shows an empty snapshot; refresh then
                // reports loading rather than only refreshing.
                if (!valid(owner, guard)) return@launch
                _state.value = _state.value.copy(
                    snapshot = snapshot ?: ConnectedAppsSnapshot(),
                    loaded = snapshot != null,
                )
                if (pending != null) {
                    // Example: a sign-in saved with expiresAt 1000 and restored at time 400 is
                    // kept and cancelled 600 ms later by scheduleExpiry; one restored at 1200 is
                    // deleted and reported as expired.
                    if (pending.expiresAt > now()) {
                        _state.value = _state.value.copy(pending = pending)
                        // An unfinished sign-in found on disk counts as having left the app, so a
                        // resume without a callback cancels it.
                        leftApp = true
                        scheduleExpiry(pending, owner, guard)
                    } else {
                        persistPending(null, owner, guard)
                        _state.value = _state.value.copy(error = "apps_oauth_expired")
                    }
                }
            } finally {
                // This runs in finally so that callers waiting on ready are never stuck after a
                // failed load.
                ready.complete(Unit)
            }
        }
    }

    // Does nothing while the given account already owns the state. Otherwise it invalidates every
    // guard and revision, stops the refresh and expiry jobs, resets the sign-in flags and starts
    // from an empty state. Most public methods call it first, so they always act for the current
    // account.
    fun activate(owner: SubscriptionAccount = currentAccount()) {
        if (owner == _state.value.account) return
        epoch += 1
        revision += 1
        refreshing?.cancel()
        refreshing = null
        expiry?.cancel()
        expiry = null
        leftApp = false
        callbackArrived = false
        refreshWanted = false
        _state.value = ConnectedAppsState(account = owner)
        // The cache of the previous owner is erased asynchronously, under the disk lock so it
        // cannot interleave with a pending save.
        scope.launch { disk.withLock { withContext(io) { persistence.clear() } } }
    }

    // Performs the same reset as activate, but even when the account is unchanged, and suspends
    // until the cache has been cleared.
    suspend fun clearForAccountTransition() {
        epoch += 1
        revision += 1
        refreshing?.cancel()
        refreshing = null
        expiry?.cancel()
        expiry = null
        leftApp = false
        callbackArrived = false
        refreshWanted = false
        _state.value = ConnectedAppsState(account = currentAccount())
        disk.withLock { withContext(io) { persistence.clear() } }
    }

    fun open() {
        activate()
        refresh()
    }

    fun refresh() {
        activate()
        val owner = currentAccount()
        // An account without a user id never contacts the server.
        owner.userId ?: return
        val current = refreshing
        // Only one refresh runs at a time, so a second call while one is active is dropped.
        if (current?.isActive == true) return
        // While a key is busy or a sign-in is pending, the refresh is only noted and finishKey
        // starts it later.
        if (_state.value.busy.isNotEmpty() || _state.value.pending != null) {
            refreshWanted = true
            return
        }
        val guard = epoch
        val order = ++revision
        refreshing = scope.launch {
            ready.await()
            if (!valid(owner, guard)) return@launch
            _state.value = _state.value.copy(
                loading = !_state.value.loaded,
                refreshing = true,
                refreshFailed = false,
            )
            try {
                val read = request(null, owner)
                // The read is dropped if the account changed or a mutation or newer refresh raised
                // revision in the meantime.
                if (!valid(owner, guard) || order != revision) return@launch
                apply(read, owner, guard)
                // Stale or disconnected connections get a server-side refresh.
                if (read.snapshot.connections.any { it.stale || it.state == "disconnected" }) {
                    val result = request(mapOf("action" to "refresh"), owner)
                    if (valid(owner, guard) && order == revision) apply(result, owner, guard)
                }
            } catch (error: Exception) {
                // Cancellation is not reported as a failed refresh.
                if (error !is CancellationException && valid(owner, guard) && order == revision) {
                    _state.value = _state.value.copy(refreshFailed = true)
                }
            } finally {
                if (valid(owner, guard) && order == revision) {
                    _state.value = _state.value.copy(loading = false, refreshing = false)
                }
                // Clearing the job only while this refresh is still current keeps it from
                // overwriting the handle of a newer refresh.
                if (valid(owner, guard) && order == revision) refreshing = null
            }
        }
    }

    fun setQuery(value: String) {
        _state.value = _state.value.copy(query = value)
    }

    fun selectCategory(value: String) {
        // A category change also clears the search query.
        _state.value = _state.value.copy(category = value, query = "")
    }

    fun selectApp(id: String?) {
        _state.value = _state.value.copy(selectedAppId = id)
    }

    fun showConnected(value: Boolean) {
        // Switching between all apps and connected apps drops the open app selection.
        _state.value = _state.value.copy(selectedAppId = null, showsConnected = value)
    }

    fun dismissError() {
        _state.value = _state.value.copy(error = null, refreshFailed = false)
    }

    fun dismissCompleted() {
        _state.value = _state.value.copy(completed = null)
    }

    fun consumeShowAfterCallback() {
        _state.value = _state.value.copy(showAfterCallback = false)
    }

    // Apps that require a computer are refused. With no connection for the app, an add is sent
    // carrying its auth kind. Exactly one connection that is neither connected nor token-based is
    // re-authorized. In every other case, such as already connected, token-based or several
    // connections, nothing happens.
    fun connect(app: ConnectedAppDefinition) {
        activate()
        if (app.requiresComputer) {
            _state.value = _state.value.copy(error = "apps_loopback_only")
            return
        }
        val existing = _state.value.snapshot.connections.filter { it.appId == app.id }
        if (existing.isEmpty()) {
            run(
                mapOf(
                    "action" to "add",
                    "appId" to app.id,
                    "auth" to app.auth,
                ),
                app.id,
            )
        } else if (existing.size == 1 && existing[0].state != "connected" && existing[0].auth != "token") {
            run(mapOf("action" to "authorize", "id" to existing[0].id), existing[0].id)
        }
    }

    // The key marks the row as busy, and a second action on a busy key is ignored. Actions that
    // start a sign-in are refused while another sign-in is pending.
    fun run(action: Map<String, String?>, key: String) {
        activate()
        val owner = currentAccount()
        owner.userId ?: return
        if (key in _state.value.busy) return
        if (action["action"] in setOf("add", "authorize", "setToken") && _state.value.pending != null) {
            _state.value = _state.value.copy(error = "apps_auth_busy")
            return
        }
        val guard = epoch
        // Only remove shows as removing; every other action shows as connecting.
        val started = if (action["action"] == "remove") "removing" else "connecting"
        _state.value = _state.value.copy(
            busy = _state.value.busy + key,
            activity = _state.value.activity + (key to started),
            completed = null,
            error = null,
        )
        scope.launch {
            ready.await()
            mutations.withLock {
                if (!valid(owner, guard)) return@withLock
                // The pending check repeats inside the lock, because an action queued ahead of
                // this one may have started a sign-in while it waited.
                if (action["action"] in setOf("add", "authorize", "setToken") && _state.value.pending != null) {
                    _state.value = _state.value.copy(error = "apps_auth_busy")
                    finishKey(key, owner, guard)
                    return@withLock
                }
                // Invalidating the refresh first keeps an older refresh result from overwriting
                // the snapshot this mutation writes.
                invalidateRefresh()
                var id = action["id"]
                try {
                    var result = request(action, owner)
                    apply(result, owner, guard)
                    if (action["action"] == "add") {
                        // An add yields the new connection id, which is authorized straight away
                        // in a second request.
                        id = result.id ?: error("apps_invalid_response")
                        if (action["appId"] == "custom") {
                            _state.value = _state.value.copy(selectedAppId = null, showsConnected = true)
                        }
                        result = request(mapOf("action" to "authorize", "id" to id), owner)
                        apply(result, owner, guard)
                    }
                    if (result.authorizationUrl == null) {
                        // With no authorization URL, the connection finished without a browser;
                        // only connecting actions show a completion, so a remove shows none.
                        if (action["action"] in setOf("add", "authorize", "setToken", "completeAuth")) {
                            showCompletion(id, owner, guard)
                        }
                    } else {
                        beginAuthorization(id ?: error("apps_invalid_response"), result, owner, guard)
                    }
                } catch (error: Exception) {
                    if (error !is CancellationException && valid(owner, guard)) {
                        _state.value = _state.value.copy(error = safeError(error))
                    }
                    // After a failed action a refresh is queued, and finishKey runs it to resync
                    // with the server.
                    if (valid(owner, guard)) refreshWanted = true
                } finally {
                    finishKey(key, owner, guard)
                }
            }
        }
    }

    // Rejects loopback redirects and URLs without a usable state value, then saves the pending
    // sign-in before publishing it, so an app restart mid-sign-in can restore it. A stale guard
    // throws CancellationException, which run's handler does not show as an error.
    private suspend fun beginAuthorization(
        id: String,
        result: ConnectedAppsResponse,
        owner: SubscriptionAccount,
        guard: Long,
    ) {
        if (!valid(owner, guard)) throw CancellationException()
        if (result.redirectKind == "loopback") error("apps_loopback_only")
        val url = requireNotNull(result.authorizationUrl)
        val stateValue = ConnectedAppsPolicy.authorizationState(url) ?: error("apps_invalid_oauth_callback")
        val userId = requireNotNull(owner.userId)
        // The pending authorization expires after ten minutes.
        val pending = ConnectedAppsPendingAuthorization(userId, id, stateValue, now() + 600_000L)
        persistPending(pending, owner, guard)
        if (!valid(owner, guard)) throw CancellationException()
        leftApp = false
        callbackArrived = false
        _state.value = _state.value.copy(
            pending = pending,
            browserLaunch = ConnectedAppsBrowserLaunch(++launchNonce, url),
        )
        scheduleExpiry(pending, owner, guard)
    }

    // Hands out the launch URL once: a matching nonce clears the launch, so a repeat claim returns
    // null, and a mismatched nonce leaves it in place.
    fun claimBrowserLaunch(nonce: Long): String? {
        activate()
        val launch = _state.value.browserLaunch?.takeIf { it.nonce == nonce }
        if (launch != null) _state.value = _state.value.copy(browserLaunch = null)
        return launch?.url
    }

    fun browserUnavailable() {
        cancelAuthorization("apps_browser_unavailable")
    }

    fun noteAppStopped() {
        // Leaving the app only counts while a sign-in is pending.
        if (_state.value.pending != null) leftApp = true
    }

    fun noteAppResumed() {
        activate()
        val pending = _state.value.pending ?: return
        // Example: if the user leaves for the browser and returns with Back, leftApp is true and
        // no callback arrived, so the sign-in is cancelled; once the deadline has passed it is
        // reported as expired instead.
        if (pending.expiresAt <= now()) cancelAuthorization("apps_oauth_expired")
        else if (leftApp && !callbackArrived) cancelAuthorization("apps_authorization_cancelled")
        // The callback flag covers only one resume.
        callbackArrived = false
    }

    fun completeCallback(callback: String) {
        if (!ConnectedAppsPolicy.isCallback(callback)) return
        // Set before the coroutine starts, so a resume that follows the callback at once does not
        // cancel the sign-in.
        callbackArrived = true
        scope.launch {
            // Waiting on ready lets a callback that arrives at cold start match the sign-in
            // restored from disk.
            ready.await()
            activate()
            val owner = currentAccount()
            val guard = epoch
            val pending = _state.value.pending
            // A callback is rejected as expired unless a pending sign-in accepts it for this user
            // at the current time and it is at most 8192 characters long.
            if (pending == null || !pending.accepts(callback, owner.userId, now()) || callback.length > 8192) {
                _state.value = _state.value.copy(error = "apps_oauth_expired", showAfterCallback = true)
                return@launch
            }
            val id = pending.connectionId
            expiry?.cancel()
            expiry = null
            // The pending sign-in is cleared from the state and from disk before the server call,
            // so the callback cannot be used twice.
            _state.value = _state.value.copy(
                busy = _state.value.busy + id,
                activity = _state.value.activity + (id to "verifying"),
                pending = null,
                browserLaunch = null,
                showAfterCallback = true,
            )
            persistPending(null, owner, guard)
            mutations.withLock {
                if (!valid(owner, guard)) return@withLock
                invalidateRefresh()
                try {
                    val result = request(mapOf("action" to "completeAuth", "id" to id, "callback" to callback), owner)
                    apply(result, owner, guard)
                    showCompletion(id, owner, guard)
                } catch (error: Exception) {
                    if (error !is CancellationException && valid(owner, guard)) {
                        _state.value = _state.value.copy(error = safeError(error))
                    }
                } finally {
                    if (valid(owner, guard)) {
                        callbackArrived = false
                        leftApp = false
                    }
                    finishKey(id, owner, guard)
                }
            }
        }
    }

    // Without an argument it also clears any shown error. The row stays busy until the server-side
    // cancel returns.
    fun cancelAuthorization(error: String? = null) {
        activate()
        val pending = _state.value.pending ?: return
        val owner = currentAccount()
        val guard = epoch
        expiry?.cancel()
        expiry = null
        leftApp = false
        callbackArrived = false
        val id = pending.connectionId
        _state.value = _state.value.copy(
            busy = _state.value.busy + id,
            pending = null,
            browserLaunch = null,
            error = error,
        )
        scope.launch {
            mutations.withLock {
                // Inside the lock this waits behind any running mutation, then deletes the saved
                // sign-in before telling the server.
                if (!valid(owner, guard)) return@withLock
                invalidateRefresh()
                try {
                    persistPending(null, owner, guard)
                    if (!valid(owner, guard)) return@withLock
                    val result = request(mapOf("action" to "cancelAuth", "id" to id), owner)
                    apply(result, owner, guard)
                } catch (_: Exception) {
                    // Failures of the server-side cancel are ignored.
                } finally {
                    finishKey(id, owner, guard)
                }
            }
        }
    }

    // Permission requests run outside the mutations lock.
    suspend fun refreshPermissions() {
        // Skipped while a permission action is still running.
        activate()
        val owner = currentAccount()
        if (owner.userId == null || _state.value.permissionBusy) return
        loadPermissions(owner, epoch)
    }

    private suspend fun loadPermissions(owner: SubscriptionAccount, guard: Long) {
        // A later load or a permission action raises permissionRevision, and this result is then
        // dropped.
        val order = ++permissionRevision
        try {
            val result = permissionRequest(JSONObject().put("action", "permissionStatus"), owner)
            val status = AppApprovalStatus.decode(result)
            if (!valid(owner, guard) || order != permissionRevision) return
            // Argument texts are kept only for entries that are still pending.
            val ids = status.pending.map { it.detailKey }.toSet()
            _state.value = _state.value.copy(
                approvalStatus = status,
                permissionPolicies = status.policies,
                permissionArguments = _state.value.permissionArguments.filterKeys(ids::contains),
                permissionMessage = null,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown, so it never shows the unavailable message.
            throw error
        } catch (_: Exception) {
            if (valid(owner, guard) && order == permissionRevision) {
                _state.value = _state.value.copy(permissionMessage = L10n.ConnectedApps.permissionsUnavailable)
            }
        }
    }

    // Sends the policy's revision as expectedRevision and decodes the page at the given offset. A
    // missing user or a changed account throws CancellationException instead of returning a page.
    suspend fun permissionTools(policy: AppConnectionPolicy, offset: Int): AppToolPolicyPage {
        activate()
        val owner = currentAccount()
        val guard = epoch
        if (owner.userId == null) throw CancellationException()
        val result = permissionRequest(
            JSONObject()
                .put("action", "permissionTools")
                .put("connectionId", policy.connectionId)
                .put("expectedRevision", policy.revision)
                .put("offset", offset),
            owner,
        )
        if (!valid(owner, guard)) throw CancellationException()
        return AppToolPolicyPage.decode(result, offset)
    }

    // Only one permission action runs at a time. With a detail key the returned argument text is
    // stored under that key; without one the permission status is reloaded.
    fun permissionAction(action: JSONObject, detailKey: String? = null) {
        activate()
        val owner = currentAccount()
        val guard = epoch
        if (owner.userId == null || _state.value.permissionBusy) return
        // Raising the revision drops the result of any permission load still in flight.
        permissionRevision += 1
        _state.value =
            _state.value.copy(permissionBusy = true, permissionMessage = null)
        scope.launch {
            try {
                val result = permissionRequest(action, owner)
                if (!valid(owner, guard)) return@launch
                // A response without ok set goes down the same path as a failed call: reload, then
                // show the unavailable message.
                if (!result.optBoolean("ok")) throw IllegalStateException("Check failed.")
                if (detailKey != null) {
                    _state.value = _state.value.copy(
                        permissionArguments = _state.value.permissionArguments + (detailKey to result.getString("argumentsText")),
                    )
                } else {
                    loadPermissions(owner, guard)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (valid(owner, guard)) {
                    loadPermissions(owner, guard)
                }
                if (valid(owner, guard)) {
                    _state.value = _state.value.copy(permissionMessage = L10n.ConnectedApps.permissionsUnavailable)
                }
            } finally {
                // The busy flag is released only for the same account; an account change already
                // reset the state.
                if (valid(owner, guard)) {
                    _state.value =
                        _state.value.copy(permissionBusy = false)
                }
            }
        }
    }

    private fun scheduleExpiry(
        pending: ConnectedAppsPendingAuthorization,
        owner: SubscriptionAccount,
        guard: Long,
    ) {
        expiry?.cancel()
        expiry = scope.launch {
            // A deadline already in the past gives a non-positive delay, which returns
            // immediately, so the cancel happens at once.
            delay(pending.expiresAt - now())
            if (valid(owner, guard)) cancelAuthorization("apps_oauth_expired")
        }
    }

    // Stops any running refresh and raises revision, so its result is dropped and its loading
    // flags are cleared here.
    private fun invalidateRefresh() {
        revision += 1
        refreshing?.cancel()
        refreshing = null
        _state.value = _state.value.copy(loading = false, refreshing = false)
    }

    // Throws CancellationException when the guard is stale, which aborts the calling action. The
    // state updates first; the disk save then runs under the lock, is rechecked there, and its
    // failures are ignored.
    private suspend fun apply(result: ConnectedAppsResponse, owner: SubscriptionAccount, guard: Long) {
        if (!valid(owner, guard)) throw CancellationException()
        _state.value = _state.value.copy(
            snapshot = result.snapshot,
            loaded = true,
            refreshFailed = false,
        )
        disk.withLock {
            if (!valid(owner, guard)) return@withLock
            withContext(io) {
                runCatching { persistence.saveSnapshot(requireNotNull(owner.userId), result.snapshot) }
            }
        }
    }

    private suspend fun persistPending(
        pending: ConnectedAppsPendingAuthorization?,
        owner: SubscriptionAccount,
        guard: Long,
    ) {
        disk.withLock {
            // Passing null deletes the saved sign-in.
            if (valid(owner, guard)) withContext(io) { persistence.savePending(pending) }
        }
    }

    private fun showCompletion(id: String?, owner: SubscriptionAccount, guard: Long) {
        if (!valid(owner, guard)) return
        // A completion is shown only for a connection verified as available; otherwise the
        // completion is cleared.
        val connection = _state.value.snapshot.connections.firstOrNull { it.id == id && it.verifiedAvailable }
        _state.value = _state.value.copy(completed = connection)
    }

    private fun finishKey(key: String, owner: SubscriptionAccount, guard: Long) {
        if (!valid(owner, guard)) return
        _state.value = _state.value.copy(
            busy = _state.value.busy - key,
            activity = _state.value.activity - key,
        )
        // A release that leaves no busy key and no pending sign-in starts any refresh that was put
        // off earlier.
        if (_state.value.busy.isEmpty() && _state.value.pending == null && refreshWanted) {
            refreshWanted = false
            refresh()
        }
    }

    // All three conditions must hold: the captured account is still current, it still owns the
    // state, and no account change happened since the guard was taken.
    internal fun valid(owner: SubscriptionAccount, guard: Long): Boolean =
        owner == currentAccount() && owner == _state.value.account && guard == epoch

    // Only messages that wholly match apps_ followed by lowercase letters or underscores are
    // shown; for example apps_loopback_only passes, while a message such as timeout becomes
    // apps_request_failed.
    private fun safeError(error: Exception): String =
        error.message?.takeIf { it.matches(Regex("apps_[a-z_]+")) } ?: "apps_request_failed"
}
