package com.belmevo.app.ui.codex

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.belmevo.app.data.remote.QuanemexCloudAPI
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class CodexSessionViewModel(
    private val api: QuanemexCloudAPI
) : ViewModel() {

    private var sessionId: String = ""
    private val observationRevision = MutableStateFlow(0L)
    private val _observation = MutableStateFlow(CodexObservationLifecycle())
    private var interruptRetryJob: Job? = null

    fun interruptTurn() {
        val id = sessionId
        val observation = _observation.value
        val activeTurn = observation.snapshot?.activeTurnId
        // An id of "new" counts as having no session to interrupt.
        if (id.isBlank() || id == "new" || !interruptContextIsCurrent(id)) return
        observation.interrupt?.takeIf { it.pending }?.let { return }
        interruptRetryJob?.takeIf { it.isActive }?.let { return }
        activeTurn?.takeIf { it.isNotBlank() } ?: return
        val owner = observation.snapshot?.ownerId
        val readyOrUnconfirmed = observation.observing &&
            observation.interrupt?.state != "unconfirmed"
        // A live, confirmed observation can dispatch at once. Otherwise the observation is
        // refreshed first, and the target is checked again against the fresh data.
        if (readyOrUnconfirmed) {
            if (observation.canInterruptTarget(activeTurn, owner)) {
                dispatchInterrupt(id, activeTurn, owner)
            }
            return
        }
        val exactExistingRequest = observation.interrupt?.requestId
        // Refresh the observation first, then retry only if the same request is still the latest one.
        interruptRetryJob = viewModelScope.launch {
            // Capture the revision before starting the refresh, so an update published while the
            // refresh runs still counts as newer.
            val revision = observationRevision.value
            val refreshed = withTimeoutOrNull(10_000) {
                refreshObservationNow(id)
                // Completes only once a publish has raised the revision past the captured value. A
                // null result means no newer observation arrived within 10 seconds, and no retry
                // is sent.
                observationRevision.first { it > revision }
            }
            val latest = _observation.value
            if (
                refreshed != null &&
                interruptContextIsCurrent(id) &&
                latest.interrupt?.requestId == exactExistingRequest &&
                latest.canInterruptTarget(activeTurn, owner)
            ) {
                dispatchInterrupt(id, activeTurn, owner)
            }
        }
    }

    private fun dispatchInterrupt(id: String, target: String, owner: String?) {
        val current = _observation.value
        if (!interruptContextIsCurrent(id) || current.interrupt?.pending == true) return
        if (!current.canInterruptTarget(target, owner)) return
        val request = UUID.randomUUID().toString()
        val intent = CodexInterruptIntent(
            requestId = request,
            targetTurnId = target,
            ownerId = owner,
            state = "requesting"
        )
        // Observing is cleared while the request is in flight. If publishing the intent fails,
        // record a rejected receipt so the intent is not left in "requesting".
        if (!publishObservation(current.copy(interrupt = intent, observing = false))) {
            publishObservation(
                _observation.value.receipt(
                    requestId = request,
                    target = target,
                    state = "rejected",
                    error = "persistence_unavailable"
                )
            )
            return
        }
        // Mark the request as unconfirmed if no receipt arrived in time.
        viewModelScope.launch {
            delay(20_000)
            if (!interruptContextIsCurrent(id)) return@launch
            val latest = _observation.value.interrupt
            // Downgrade only this request, and only while it is still pending. A receipt that
            // already arrived, or a newer request, is left untouched.
            if (latest?.requestId == request && latest.pending) {
                publishObservation(
                    _observation.value.receipt(
                        requestId = request,
                        target = target,
                        state = "unconfirmed"
                    )
                )
            }
        }
        viewModelScope.launch {
            try {
                val response = api.interruptCodex(
                    sessionId = id,
                    requestId = request,
                    expectedTurnId = target
                )
                if (!interruptContextIsCurrent(id)) return@launch
                // The response must echo both the request id and the target turn. Anything else is
                // treated as unconfirmed.
                if (
                    response.optString("requestId") == request &&
                    response.optString("expectedTurnId") == target
                ) {
                    // A response without a state is treated as unconfirmed.
                    val state = response.optString("state", "unconfirmed")
                    val receiptError = response.optString("error")
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            target = target,
                            state = state,
                            error = receiptError.ifBlank { null }
                        )
                    )
                } else {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            target = target,
                            state = "unconfirmed"
                        )
                    )
                }
                // Refresh after the receipt so the snapshot shows whether the turn actually
                // stopped.
                refreshObservationNow(id)
            } catch (error: CancellationException) {
                if (interruptContextIsCurrent(id)) {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            target = target,
                            state = "unconfirmed"
                        )
                    )
                }
                // Rethrow after recording the receipt so that coroutine cancellation still
                // propagates.
                throw error
            } catch (error: Exception) {
                if (interruptContextIsCurrent(id)) {
                    publishObservation(
                        _observation.value.receipt(
                            requestId = request,
                            target = target,
                            state = "unconfirmed"
                        )
                    )
                }
            }
        }
    }

    internal suspend fun refreshObservationNow(id: String) {
        if (!interruptContextIsCurrent(id)) return
        try {
            watchSession(id)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            if (interruptContextIsCurrent(id)) {
                // A failed watch marks the observation as disconnected, but only while this
                // session is still current.
                publishObservation(_observation.value.disconnected("unavailable"))
            }
        }
    }
}
