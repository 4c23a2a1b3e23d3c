/*
 * Keeps a remote agent context in sync over a caller-supplied send callback. observe() sends
 * numbered "agent.observe" events while an admission exists and sends a stop event when
 * observation ends. receive() publishes incoming contexts through the context StateFlow only when
 * they match the current sequence, observed input and display. resolve() sends a single resolve or
 * bind request tagged with a fresh UUID, then polls every 50 ms for the matching reply, which
 * receive() stores. All of this shares plain mutable fields, and close() makes later receive,
 * observe and resolve calls return early.
 */
package com.belmevo.app.ui.remote

import com.google.gson.JsonObject
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RemoteAgentChannel(
    private val admission: () -> RemoteAgentAdmission?,
    private val send: suspend (RemoteInputEvent) -> Boolean,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) : AutoCloseable {
    private var closed = false

    private val visible = MutableStateFlow<RemoteAgentContext?>(null)
    val context: StateFlow<RemoteAgentContext?> = visible.asStateFlow()
    private val gate = RemoteAgentObservationGate()
    private var supported = false
    private var observedInput: RemoteInputTarget? = null
    // Time of the last send that turned observation on; null means observation is off.
    private var lastSent: Long? = null
    // Goes up by one on each observe send, and receive() drops any non-null context tagged with an
    // older or newer number.
    private var sequence = 0L
    private var sendingObservation = false
    private var lastReceived = 0L
    private var resolutionId: String? = null
    private var resolutionResult: RemoteAgentContext? = null

    fun receive(value: RemoteAgentContext?) {
        if (closed) return
        // Values with a resolutionId are replies to resolve(). Only the reply to the pending
        // request is kept, and no reply reaches the visible context.
        if (value?.resolutionId != null) {
            if (value.resolutionId == resolutionId) resolutionResult = value
            return
        }
        // Any plain context shows that the remote side supports observation, and observe() and
        // resolve() refuse to send until then.
        supported = true
        // A stale reply is dropped: with sequence 3, a value tagged 2 is ignored. A null value
        // still passes and clears the context.
        if (value != null && value.observationSequence != sequence) return
        val admission = admission()
        // The value is kept only while observing the same input on the same display; otherwise the
        // context is cleared.
        val next = value?.takeIf {
            lastSent != null &&
                admission?.input == observedInput &&
                admission?.displayId == it.displayId
        }
        if (next != null) lastReceived = nowMillis()
        // Same presentation: the timestamp is refreshed but the StateFlow is not re-set.
        if (next != null && visible.value?.samePresentation(next) == true) return
        visible.value = next
    }

    suspend fun observe(enabled: Boolean): Boolean {
        if (closed) return false
        val admission = admission()
        val now = nowMillis()
        // A change of input resets the gate.
        observedInput?.let { previous -> if (admission?.input != previous) gate.reset() }
        val observing = gate.allows(enabled && admission != null, admission?.frameVersion ?: 0L, now)
        // Cleared when more than 10 s pass with no accepted context.
        if (!observing || now - lastReceived >= 10_000L) visible.value = null
        // Throttle: with lastSent at 1000 ms, a call at 4500 returns true without sending, and a
        // call at 5000 sends again.
        if (observing && admission?.input == observedInput && lastSent?.let { now - it < 4_000L } == true) {
            return true
        }
        if (!observing && lastSent == null) return false
        // A stop event targets the input that was being observed, not the current admission.
        val input = if (observing) admission?.input else observedInput
        // sendingObservation keeps a second call from sending while a send is still in flight.
        if (!supported || sendingObservation || input == null) return false
        sendingObservation = true
        try {
            if (sequence == Long.MAX_VALUE) return false
            sequence += 1L
            val event = RemoteInputEvent(
                kind = "agent.observe",
                sequence = sequence,
                generation = input.sessionId,
                inputEpoch = input.inputEpoch,
                isDown = observing,
            )
            // Set before sending, so a receive() that arrives during the send already passes the
            // lastSent check.
            lastSent = if (observing) now else null
            observedInput = if (observing) input else null
            // A timeout gives null, which counts as a failed send.
            val sent = withTimeoutOrNull(1_000) { send(event) }
            if (sent != true) {
                lastSent = null
                observedInput = null
                visible.value = null
                return false
            }
            // The admission may have changed during the send; a start for an input that is no
            // longer current is dropped.
            if (!observing || admission()?.input == input) return observing
            lastSent = null
            observedInput = null
            visible.value = null
            return false
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            lastSent = null
            observedInput = null
            visible.value = null
            return false
        } finally {
            sendingObservation = false
        }
    }

    suspend fun resolve(
        target: RemoteAgentContext,
        bindingSessionId: String? = null,
        readOnly: Boolean = false,
    ): RemoteAgentContext? {
        val admission = admission() ?: return null
        if (closed || !supported || admission.frameVersion <= 0L || admission.displayId != target.displayId) return null
        // Only one resolution can be pending at a time.
        if (resolutionId != null) return null
        target.validate()
        val requestId = UUID.randomUUID().toString()
        val body = JsonObject().apply {
            addProperty("requestId", requestId)
            addProperty("engine", target.engine)
            addProperty("sourceDeviceId", target.sourceDeviceId)
            // surfaceId is sent only when the policy accepts it for this engine.
            if (RemoteAgentRequestPolicy.validIdentitySurface(target.surfaceId, target.engine)) {
                addProperty("surfaceId", target.surfaceId)
            }
            bindingSessionId?.let { addProperty("sessionId", it) }
        }.toString()
        if (bindingSessionId == null && !RemoteAgentRequestPolicy.validResolve(body)) return null
        if (bindingSessionId != null && (target.canBindSession != true || !RemoteAgentRequestPolicy.validBind(body))) return null
        // Recorded before sending, so that receive() can already capture the reply.
        resolutionId = requestId
        resolutionResult = null
        return try {
            withTimeoutOrNull(3_500) {
                // isDown is null for a read-only resolve and true otherwise.
                val sent = send(
                RemoteInputEvent(
                    kind = if (bindingSessionId == null) "agent.resolve" else "agent.bind",
                    sequence = 0L,
                    generation = admission.input.sessionId,
                    inputEpoch = admission.input.inputEpoch,
                    isDown = true.takeUnless { readOnly && bindingSessionId == null },
                    text = body,
                    displayId = target.displayId,
                )
                )
                if (!sent) throw RemoteWireException("agent_request_unavailable")
                // Polls every 50 ms until a reply matches, the channel closes or the pending id is
                // cleared, all within the 3.5 s timeout.
                while (!closed && resolutionId == requestId) {
                    val current = admission() ?: return@withTimeoutOrNull null
                    // A change of admission input or display ends the wait with null.
                    if (current.input != admission.input || current.displayId != target.displayId) return@withTimeoutOrNull null
                    val result = resolutionResult
                    // A reply counts only if it echoes the request id and the target's engine,
                    // device, display and surface, and neither side lists candidate engines.
                    if (
                        result != null &&
                        result.candidateEngines == null &&
                        target.candidateEngines == null &&
                        result.resolutionId == requestId &&
                        result.engine == target.engine &&
                        result.sourceDeviceId == target.sourceDeviceId &&
                        result.displayId == target.displayId &&
                        result.surfaceId == target.surfaceId
                    ) {
                        // A "busy" reply throws, and any other reply is returned only if it has a
                        // sessionId and no failure.
                        return@withTimeoutOrNull if (result.resolutionFailure == "busy") throw RemoteAgentBusyException()
                        else result.takeIf { it.sessionId != null && it.resolutionFailure == null }
                    }
                    delay(50)
                }
                null
            }
        } finally {
            // Cleared only if no other request has taken over the slot.
            if (resolutionId == requestId) {
                resolutionId = null
                resolutionResult = null
            }
            // Best-effort follow-up resolve with observation off, sent even when the caller was cancelled.
            withContext(NonCancellable) {
                // Capped at 500 ms, and any send exception is ignored.
                withTimeoutOrNull(500) {
                    try {
                        send(
                        RemoteInputEvent(
                            kind = "agent.resolve",
                            sequence = 0L,
                            generation = admission.input.sessionId,
                            inputEpoch = admission.input.inputEpoch,
                            isDown = false,
                            text = requestId,
                            displayId = target.displayId,
                        )
                        )
                    } catch (_: Exception) {
                    }
                }
            }
        }
    }

    // Clears the context and the gate but leaves sequence and lastSent as they are.
    fun invalidate() {
        gate.reset()
        visible.value = null
    }

    override fun close() {
        closed = true
        invalidate()
        resolutionId = null
        resolutionResult = null
        lastSent = null
        observedInput = null
    }
}
