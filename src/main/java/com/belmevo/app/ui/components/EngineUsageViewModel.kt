/*
 * Polls the usage snapshot for one engine and publishes it through a StateFlow. Each observe call
 * restarts polling whenever the account or that engine's selected entry changes. A generation
 * counter ends the loops of older observe calls. The owner field records which storage scope the
 * current snapshot belongs to. A result or failure is applied only if the user and scope are
 * unchanged since the request began, and repeated failures back off the polling delay.
 */
package com.belmevo.app.ui.components

import androidx.lifecycle.ViewModel
import com.belmevo.app.data.remote.QuanemexCloudAPI
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive

@HiltViewModel
class EngineUsageViewModel @Inject constructor(
    private val api: QuanemexCloudAPI,
    val models: EngineModelStore,
) : ViewModel() {
    private val _snapshot = MutableStateFlow<QuanemexCloudAPI.EngineUsageResponse?>(null)
    val snapshot: StateFlow<QuanemexCloudAPI.EngineUsageResponse?> = _snapshot.asStateFlow()

    private var owner: String? = null
    /**
     * Each observe call increments this and keeps its own copy, so only the loop of the newest
     * call keeps polling.
     */
    private var generation = 0

    private fun device(engine: String): String? =
        api.workDevices.context(engine)?.workDeviceId ?: api.currentControlDeviceId()

    /**
     * Uses the work-device cache namespace if there is one, else builds a key from user, device
     * and engine, such as "u1|d7|gpt".
     */
    private fun scope(engine: String): String =
        api.workDevices.context(engine)?.cacheNamespace
            ?: "${api.currentUserIdForStorage()}|${device(engine)}|$engine"

    fun isCurrentScope(engine: String): Boolean = owner == scope(engine)

    suspend fun observe(engine: String) {
        val request = ++generation
        api.workDevices.state
            .map { it.account to it.selected[engine] }
            .distinctUntilChanged()
            .collectLatest {
                // A new account or selection clears the old data before the first poll.
                _snapshot.value = null
                var failures = 0
                while (coroutineContext.isActive && generation == request) {
                    val user = api.currentUserIdForStorage()
                    val device = device(engine)
                    val scope = scope(engine)
                    // When the scope changes, the snapshot is cleared so that merge never mixes
                    // data from two scopes.
                    if (owner != scope) {
                        owner = scope
                        _snapshot.value = null
                    }
                    try {
                        val fresh = api.getEngineUsageSnapshot(engine, device)
                        if (generation == request
                            && user == api.currentUserIdForStorage()
                            && scope == scope(engine)
                        ) _snapshot.value = EngineUsagePolicy.merge(_snapshot.value, fresh)
                        // Account or scope changed during the request: retry right away.
                        else continue
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown so that collectLatest can stop this loop when
                        // the upstream value changes.
                        throw error
                    } catch (_: Exception) {
                        // A failure keeps the last data but marks it stale; a null snapshot stays
                        // null.
                        if (generation == request
                            && user == api.currentUserIdForStorage()
                            && scope == scope(engine)
                        ) _snapshot.value = _snapshot.value?.copy(stale = true)
                    }
                    val current = _snapshot.value
                    // Counts consecutive polls that end with no data or stale data, up to 4. For 1
                    // to 4 failures the delay is 10s, 20s, 40s, then 80s capped to 60s. A fresh
                    // snapshot resets the count, giving 15s.
                    failures = if (current == null || current.stale) (failures + 1).coerceAtMost(4) else 0
                    val backoff = 5_000L shl failures
                    delay(
                        if (failures == 0) 15_000L
                        else backoff.coerceAtMost(60_000L)
                    )
                }
            }
    }
}
