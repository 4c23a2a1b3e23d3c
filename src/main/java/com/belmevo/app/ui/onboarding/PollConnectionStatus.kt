/*
 * Keeps connection state fresh until the scope is cancelled: a child coroutine stamps the clock,
 * while the caller loops on model.statuses, storing each result or null on failure.
 */
package com.belmevo.app.ui.onboarding

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

// Ticks the clock every second and polls the device status every 15 seconds.
internal suspend fun CoroutineScope.pollConnectionStatus(
    device: String?,
    model: ConnectionSetupViewModel,
    observation: MutableState<AgentSetupObservation?>,
    clock: MutableLongState,
    loading: MutableState<Boolean>,
) {
    // Clears any earlier result so stale status never shows.
    observation.value = null
    launch {
        while (isActive) {
            clock.longValue = SystemClock.elapsedRealtime()
            delay(1_000)
        }
    }
    // The clock loop keeps running after this return, since it belongs to the scope.
    if (device == null) return
    while (isActive) {
        loading.value = true
        try {
            observation.value = model.statuses(device)
            clock.longValue = SystemClock.elapsedRealtime()
        } catch (e: TimeoutCancellationException) {
            // A timed-out request only clears the observation; polling goes on.
            observation.value = null
        } catch (e: CancellationException) {
            // Cancellation must escape; the timeout subclass is caught first because it would
            // otherwise match here.
            throw e
        } catch (e: Exception) {
            observation.value = null
        } finally {
            // Runs even when cancellation is rethrown, so loading never stays true.
            loading.value = false
        }
        // The wait starts after the request ends, so cycles exceed 15 seconds.
        delay(15_000)
    }
}
