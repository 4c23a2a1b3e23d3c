/*
 * Tracks one remote session's presentation and control state by combining a controller state
 * machine, an input epoch tracker and a display fence. Transport, control and display events
 * arrive through the public methods. These methods skip finished sessions, apply machine events
 * and rotate presentationContext. present() then decides whether a rendered frame counts. A frame
 * is accepted only while no display switch or rebuild is outstanding and its context matches the
 * current one. Accepting it can finish a switch, end recovery and move Viewing to control.
 */
package com.belmevo.app.ui.remote

import java.util.UUID

internal class RemotePresentationState(private val attempt: String) {
    private val machine = RemoteControllerMachine()
    private val epochs = RemoteInputEpochState()
    private val displayFence = RemoteDisplayFence()

    // Replaced whenever frames of an earlier presentation must no longer be accepted by present().
    var presentationContext = UUID.randomUUID().toString()
        private set
    var activeDisplayId: String? = null
        private set
    var pendingDisplayId: String? = null
        private set
    private var selectionSequence: Long? = null
    var displaySwitchPending = false
        private set
    var displaySwitchNeedsRebuild = false
        private set
    var controlUnavailableReason: String? = null
        private set

    private var switchToken: String? = null
    private var awaitingSwitchFrame = false
    private var awaitingRecoveryFrame = false
    private var transportAvailable = false

    val phase: RemoteControllerPhase get() = machine.phase
    val inputEpoch: Long? get() = epochs.activeInputEpoch
    val failureCode: String? get() = machine.failureCode
    val needsMarker: Boolean get() = switchToken != null
    val awaitingDisplayPicture: Boolean get() = awaitingSwitchFrame
    /**
     * True when the host has reported a ready epoch, but no epoch is active and no unavailability
     * reason is set.
     */
    val needsRecoveredControlReadiness: Boolean
        get() = controlUnavailableReason == null &&
            inputEpoch == null &&
            epochs.highestHostReadyEpoch != null
    /**
     * Ending, Ended and Failed count as finished, and the transport, control, display, present and
     * fail handlers return early in these phases.
     */
    private val finished: Boolean
        get() = phase in setOf(
            RemoteControllerPhase.Ending,
            RemoteControllerPhase.Ended,
            RemoteControllerPhase.Failed,
        )
    /**
     * Input is reported as disconnecting unless the session is unfinished, transport is up and an
     * input epoch is active; a pending rebuild is also reported as awaiting the switch frame.
     */
    val availability: RemoteInputAvailability
        get() = RemoteInputAvailability(
            phase = phase,
            disconnecting = finished || !transportAvailable || inputEpoch == null,
            displaySwitchPending = displaySwitchPending,
            pendingSelectionSequence = selectionSequence,
            awaitingSwitchFrame = awaitingSwitchFrame || displaySwitchNeedsRebuild,
            awaitingRecoveryFrame = awaitingRecoveryFrame,
        )

    fun request() {
        machine.apply(RemoteControllerEvent.Request)
    }

    fun awaitingAuthorization() {
        machine.apply(RemoteControllerEvent.AuthorizationRequired)
    }

    fun connecting() {
        // Signaling begins before the transport is marked connecting, so the machine receives both
        // events in that order.
        machine.apply(RemoteControllerEvent.BeginSignaling)
        machine.apply(RemoteControllerEvent.TransportConnecting)
    }

    fun transportReady() {
        // Repeated ready reports are ignored, so the epoch tracker is marked recovered once per
        // outage.
        if (finished || transportAvailable) return
        transportAvailable = true
        epochs.markTransportRecovered()
        // Frames rendered before the transport came back now carry a stale context and are
        // refused; promotion below still waits for present() to clear awaitingRecoveryFrame.
        if (awaitingRecoveryFrame) presentationContext = UUID.randomUUID().toString()
        promoteControl()
    }

    fun requireFreshPresentation() {
        if (finished) return
        awaitingRecoveryFrame = true
        presentationContext = UUID.randomUUID().toString()
    }

    fun transportLost() {
        if (finished || phase == RemoteControllerPhase.Idle) return
        // A loss while already Reconnecting keeps the current context and does not resend
        // ConnectionLost, but the epochs and recovery flag are still reset.
        val wasReconnecting = phase == RemoteControllerPhase.Reconnecting
        transportAvailable = false
        epochs.markConnectionLost()
        awaitingRecoveryFrame = true
        if (!wasReconnecting) {
            presentationContext = UUID.randomUUID().toString()
            machine.apply(RemoteControllerEvent.ConnectionLost)
        }
        // An interrupted switch flags a rebuild, and present() refuses every frame while that flag
        // stays set.
        if (switchToken != null) displaySwitchNeedsRebuild = true
    }

    fun controlReady(epoch: Long) {
        // An epoch the tracker rejects leaves the reason and the phase untouched.
        if (finished || !epochs.acceptControlReady(epoch)) return
        controlUnavailableReason = null
        promoteControl()
    }

    fun controlUnavailable(epoch: Long, reason: String) {
        if (finished || !epochs.acceptControlUnavailable(epoch)) return
        controlUnavailableReason = reason
        // The reason is stored in every unfinished phase, but only Viewing and Controlling receive
        // the ControlUnavailable event.
        if (phase in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)) {
            machine.apply(RemoteControllerEvent.ControlUnavailable)
        }
    }

    /**
     * Viewing moves to control only when transport is up, an input epoch is active and no recovery
     * frame is outstanding; readiness events and present() both retry this check, and whichever
     * call meets the last condition promotes.
     */
    private fun promoteControl() {
        if (phase == RemoteControllerPhase.Viewing &&
            transportAvailable &&
            inputEpoch != null &&
            !awaitingRecoveryFrame
        ) {
            machine.apply(RemoteControllerEvent.ControlReady)
        }
    }

    fun beginDisplaySwitch(id: String, sequence: Long): Boolean {
        // Refuses when availability.canAccept is false, the id is empty or already active, or the
        // sequence is not positive; for example, sequence 0 returns false and changes nothing.
        if (!availability.canAccept || id.isEmpty() || id == activeDisplayId || sequence <= 0) {
            return false
        }
        switchToken = displayFence.begin(attempt)
        pendingDisplayId = id
        selectionSequence = sequence
        displaySwitchPending = true
        // The switch frame is awaited only after displayActive() acknowledges the marker, and the
        // new context makes frames of the old display stale.
        awaitingSwitchFrame = false
        presentationContext = UUID.randomUUID().toString()
        return true
    }

    fun displayActive(id: String, marker: Long?) {
        if (finished) return
        if (id.isEmpty()) return
        val token = switchToken
        // With no switch in progress, the first report only records the display; a later change
        // from a known display to another one flags a rebuild and invalidates current frames.
        if (token == null) {
            val previous = activeDisplayId
            if (previous != null && previous != id) {
                displaySwitchNeedsRebuild = true
                presentationContext = UUID.randomUUID().toString()
            }
            activeDisplayId = id
            return
        }
        // The host reported a display other than the pending one, so the switch is dropped; for
        // example, active A, pending B and a report of C leave C active with a rebuild flagged.
        if (id != pendingDisplayId) {
            val previous = activeDisplayId
            activeDisplayId = id
            clearDisplaySwitch()
            if (previous != id) displaySwitchNeedsRebuild = true
            return
        }
        // Only a marker the fence accepts completes the handshake; otherwise the report changes
        // nothing and the switch stays pending.
        if (displayFence.acknowledge(token, marker)) {
            activeDisplayId = id
            displaySwitchPending = false
            awaitingSwitchFrame = true
            displaySwitchNeedsRebuild = displayFence.requiresRebuildOnTimeout(token)
        }
    }

    /**
     * Returns true when the frame counts as shown. The default acknowledge refuses every marker,
     * so a caller must supply one to complete a display switch.
     */
    fun present(
        context: String,
        marker: Long? = null,
        acknowledge: (Long) -> Boolean = { false },
    ): Boolean {
        if (finished) return false
        if (context != presentationContext || displaySwitchPending || displaySwitchNeedsRebuild) {
            return false
        }
        // A switch frame needs live transport, an active epoch and a Viewing or Controlling phase.
        // It also needs a fence marker that the acknowledge callback accepts before the fence
        // records the presentation.
        if (awaitingSwitchFrame) {
            if (
                !transportAvailable ||
                inputEpoch == null ||
                phase !in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)
            ) {
                return false
            }
            val token = switchToken ?: return false
            val acknowledgement = displayFence.markerForPresentation(token, marker, attempt)
                ?: return false
            if (!acknowledge(acknowledgement)) return false
            if (!displayFence.present(token, marker, attempt, true)) {
                return false
            }
            // Clearing the switch rotates presentationContext, so later frames must carry the new
            // context.
            clearDisplaySwitch()
        }
        // The first frame after recovery ends Reconnecting; while transport is still down, the
        // frame is refused and the flag is kept.
        if (awaitingRecoveryFrame) {
            if (!transportAvailable) return false
            awaitingRecoveryFrame = false
            if (phase == RemoteControllerPhase.Reconnecting) {
                machine.apply(RemoteControllerEvent.TransportRecovered)
            }
        }
        // In Connecting, the first accepted frame applies MediaVisible before the phase check
        // below.
        if (phase == RemoteControllerPhase.Connecting) {
            machine.apply(RemoteControllerEvent.MediaVisible)
        }
        if (phase !in setOf(RemoteControllerPhase.Viewing, RemoteControllerPhase.Controlling)) {
            return false
        }
        promoteControl()
        return true
    }

    /**
     * Leaves displaySwitchNeedsRebuild untouched; callers set it afterwards when their case needs
     * it.
     */
    private fun clearDisplaySwitch() {
        displayFence.cancel()
        switchToken = null
        pendingDisplayId = null
        selectionSequence = null
        displaySwitchPending = false
        awaitingSwitchFrame = false
        presentationContext = UUID.randomUUID().toString()
    }

    fun expireDisplaySwitch(): Boolean {
        val token = switchToken ?: return false
        // Evaluated before clearDisplaySwitch resets awaitingSwitchFrame, so a switch whose frame
        // was already awaited still reports a rebuild.
        val rebuild = awaitingSwitchFrame || displaySwitchNeedsRebuild ||
            displayFence.requiresRebuildOnTimeout(token)
        // When the fence declines the timeout, nothing is cleared and false is returned.
        if (!displayFence.consumeTimeout(token)) return false
        clearDisplaySwitch()
        // Without a rebuild, only a fresh frame under a new context is required; the return value
        // tells the caller which path was taken.
        if (rebuild) {
            displaySwitchNeedsRebuild = true
        } else {
            requireFreshPresentation()
        }
        return rebuild
    }

    fun fail(code: String) {
        if (finished) return
        machine.apply(RemoteControllerEvent.Fail, code)
        presentationContext = UUID.randomUUID().toString()
    }

    fun end() {
        // Repeated or idle end requests are ignored; Failed is not in this list, so a failed
        // session still receives End and DidEnd.
        if (phase in setOf(RemoteControllerPhase.Idle, RemoteControllerPhase.Ended, RemoteControllerPhase.Ending)) {
            return
        }
        machine.apply(RemoteControllerEvent.End)
        machine.apply(RemoteControllerEvent.DidEnd)
        presentationContext = UUID.randomUUID().toString()
    }
}
