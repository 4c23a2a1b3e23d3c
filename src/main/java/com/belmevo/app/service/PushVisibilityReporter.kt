/*
 * Tracks which push target the user has selected and which one is on screen, and reports both to
 * the cloud API for the signed-in account. `select` persists a per-user revision in shared
 * preferences and publishes a `Selection`, which a background loop re-sends every 15 seconds. A
 * second loop turns read evidence into `markPushRead` calls and store cleanup. A third loop
 * reports the visible target as showing every 15 seconds, then as hidden once it changes. Each
 * flow drops values whose owning account differs from the current one.
 */
package com.belmevo.app.service

import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.data.subscription.AccountSubscriptionStore
import com.belmevo.app.data.subscription.SubscriptionAccount
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

@Singleton
class PushVisibilityReporter @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: QuanemexCloudAPI,
    private val accounts: AccountSubscriptionStore,
) {
    /**
     * The owning account is kept so a value made before an account switch no longer matches
     * `accounts.state` and is ignored.
     */
    private data class Selection(
        val target: PushSessionPolicy.Target?,
        val owner: SubscriptionAccount,
        val revision: Long,
    )

    private data class Visible(
        val target: PushSessionPolicy.Target,
        val owner: SubscriptionAccount,
    )

    /**
     * Keys are `"<userId>.target"` and `"<userId>.revision"`, so each user keeps their own encoded
     * target and revision across restarts.
     */
    private val preferences = context.getSharedPreferences("push-selection-v2", Context.MODE_PRIVATE)
    private val selection = MutableStateFlow<Selection?>(null)
    /**
     * Holds the last stamp passed to `reportPushVisibility`, and only `report` advances it.
     */
    private val observation = AtomicLong(0)
    private val visible = MutableStateFlow<Visible?>(null)
    /**
     * `SupervisorJob` keeps a failure in one launched loop from cancelling the others, and nothing
     * in this class cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Yields null when the stored selection belongs to another account, and consecutive equal
     * values are dropped.
     */
    internal val selectionChanges: Flow<PushSessionPolicy.Target?> =
        combine(selection, accounts.state) { current, state ->
            current?.takeIf { it.owner == state.account }?.target
        }.distinctUntilChanged()

    fun getCurrentSelection(): PushSessionPolicy.Target? {
        return selection.value?.takeIf { it.owner == accounts.state.value.account }?.target
    }

    @Synchronized
    fun select(target: PushSessionPolicy.Target?, minimum: Long = 0) {
        val account = accounts.state.value.account
        val userId = account.userId?.takeIf { it.isNotBlank() } ?: return
        if (target != null && target.accountId != userId) return
        val encoded = target?.let { item ->
            PushSessionPolicy.route(
                explicit = null,
                source = item.source,
                sessionId = item.sessionId,
                accountId = item.accountId,
                sourceDeviceId = item.sourceDeviceId,
                runtimeKind = item.runtimeKind,
                kapOwner = item.kapOwner()?.toString(),
                piOwnerEpoch = item.piOwnerEpoch.ifBlank { null },
            )
        } ?: "none"
        val revision = PushSessionPolicy.selectionRevision(
            previous = preferences.getString("$userId.target", null),
            identity = encoded,
            revision = preferences.getLong("$userId.revision", 0),
            minimum = minimum,
        )
        // `apply` writes asynchronously, so the in-memory flow below is what the loops see at
        // once.
        preferences.edit()
            .putString("$userId.target", encoded)
            .putLong("$userId.revision", revision)
            .apply()
        // `Selection` is a data class, so an equal target, account and revision compares equal and
        // `distinctUntilChanged` does not restart the reporting loop.
        selection.value = Selection(target, account, revision)
    }

    fun saveTitle(target: PushSessionPolicy.Target?, title: String) {
        // Null targets and targets for another account are ignored.
        if (target == null || target.accountId != accounts.state.value.account.userId) return
        PushNotificationStore.saveTitle(context, target, title)
    }

    fun update(target: PushSessionPolicy.Target?) {
        val account = accounts.state.value.account
        PushReadEvidence.visible(target?.takeIf { it.accountId == account.userId })
        // Blank ids and the `"new"` and `"home"` session ids clear visibility. That ends the
        // showing loop and triggers a hidden report.
        visible.value = target
            ?.takeIf { it.accountId == account.userId && it.sessionId.isNotBlank() && it.sessionId !in setOf("new", "home") }
            ?.let { Visible(it, account) }
    }

    fun suppresses(incoming: PushSessionPolicy.Target?): Boolean {
        // While the process is below `RESUMED`, nothing is suppressed.
        if (!ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return false
        return PushSessionPolicy.sameVisiblePaper(
            visible.value?.takeIf { it.owner == accounts.state.value.account }?.target,
            incoming,
        )
    }

    init {
        scope.launch {
            // `collectLatest` cancels the running loop when the selection or account changes, so
            // only the newest selection keeps being sent.
            combine(selection, accounts.state) { current, state ->
                current?.takeIf { it.owner == state.account }
            }.distinctUntilChanged().collectLatest { current ->
                current ?: return@collectLatest
                while (currentCoroutineContext().isActive) {
                    try {
                        val result = api.reportPushSelection(current.target, current.revision, current.owner)
                        val serverRevision = result.optLong("revision")
                        // A rejected selection is re-sent above the server's revision
                        synchronized(this@PushVisibilityReporter) {
                            // Re-selects only if the server refused, its revision is at least
                            // ours, and neither the selection nor the account changed during the
                            // call. A server revision of 7 gives a minimum of 8, and the new
                            // `Selection` restarts this loop.
                            if (!result.optBoolean("accepted") && serverRevision >= current.revision &&
                                selection.value == current &&
                                accounts.state.value.account == current.owner
                            ) select(current.target, serverRevision + 1)
                        }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so `collectLatest` can stop the loop. Other
                        // errors are swallowed and retried after the delay.
                        throw e
                    } catch (_: Exception) {
                    }
                    delay(15_000)
                }
            }
        }
        scope.launch {
            PushReadEvidence.reads.collect { read ->
                val account = accounts.state.value.account
                // Reads for another account, or those `PushReadEvidence.current` rejects, are
                // skipped.
                if (account.userId != read.target.accountId || !PushReadEvidence.current(read)) return@collect
                try {
                    api.markPushRead(read.ids, account)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    // A failed network call hands the read to `PushReadEvidence.fetched` and
                    // leaves the notification store untouched.
                    PushReadEvidence.fetched(read)
                    return@collect
                }
                try {
                    // The store is cleaned only if the account is unchanged after the network
                    // call.
                    if (accounts.state.value.account == account) PushNotificationStore.clean(context, account.userId, readIds = read.ids)
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    PushReadEvidence.fetched(read)
                }
            }
        }
        scope.launch {
            combine(visible, accounts.state) { target, state ->
                target?.takeIf { it.owner == state.account }
            }.distinctUntilChanged().collectLatest { current ->
                current ?: return@collectLatest
                // When `collectLatest` cancels this block because the visible target or account
                // changed, `finally` sends a showing=false report.
                try {
                    while (currentCoroutineContext().isActive) {
                        report(current, true)
                        delay(15_000)
                    }
                } finally {
                    // `NonCancellable` lets the final suspend call run in the cancelled coroutine.
                    // The 3-second timeout bounds how long the next target's block waits, since
                    // `collectLatest` joins the cancelled block first.
                    withContext(NonCancellable) { withTimeoutOrNull(3_000) { report(current, false) } }
                }
            }
        }
    }

    private suspend fun report(current: Visible, showing: Boolean) {
        try {
            // Strictly increasing stamp, at least the current time
            val ordered = observation.updateAndGet { maxOf(it + 1, System.currentTimeMillis()) }
            // With a previous stamp of 1000 and a clock reading of 900, the stamp is 1001. With a
            // clock of 2000 it is 2000.
            api.reportPushVisibility(current.target, showing, current.owner, ordered)
            if (!showing) return
            val events = api.pushEvents(current.target, current.owner)
            val list = events.optJSONArray("events")
            val currentIds = buildList {
                // A missing `"events"` array gives zero iterations, so `list!!` is only reached
                // when `list` is non-null.
                for (index in 0 until (list?.length() ?: 0)) {
                    val item = list!!.getJSONObject(index)
                    // Only unread events whose state is `"current"` become read candidates.
                    if (!item.optBoolean("read") && item.optString("state") == "current") add(item.getString("eventId"))
                }
            }
            // Results are not published if the account changed during the network calls.
            if (current.owner == accounts.state.value.account) {
                PushReadEvidence.candidates(current.target, currentIds)
                PushNotificationStore.clean(context, current.owner.userId, events = list)
            }
        } catch (e: CancellationException) {
            // Other errors are ignored, and the showing loop simply tries again on its next pass.
            throw e
        } catch (_: Exception) {}
    }
}
