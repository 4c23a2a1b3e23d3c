package com.belmevo.app.ui.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class RemoteMediaSession(
    private val api: BelmeVoApi,
    private val scope: CoroutineScope,
) {
    private val presentation = RemotePresentationState()
    private val state: StateFlow<RemoteMediaState> = MutableStateFlow(RemoteMediaState())
    private var foreground = false
    private var displays = listOf<RemoteDisplayInfo>()
    private var cursor: RemoteCursorState? = null
    private val cursors = RemoteCursorReconciler()
    private val cursorEcho = RemoteCursorEchoGate()
    private var pixels: RemotePixelSize? = null
    private var motionTimestamp: Long? = null
    private val gestures = RemoteGestureMapper()
    private var relativeInputPixels: RemotePixelSize? = null
    private val input = RemoteInputBuffer(
        failure = { fail("input_send_failed") },
    )
    private var suspendingInput = false
    private val agent = RemoteAgentChannel(
        api = api,
        scope = scope,
        statusGeneration = presentation.statusGeneration,
        failure = { code -> fail(code) },
        removed = { code -> fail(code) },
    )

    /**
     * A remote pointer move ended: clears the motion timestamp and closes
     * the cursor echo window with the current cursor.
     */
    fun endMotion() = scope.launch {
        motionTimestamp = null
        cursorEcho.end(cursor)
    }

    fun drag(down: Boolean) = scope.launch {
        if (!current()) return@launch
        val events = if (down) {
            gestures.beginDrag(
                pixels?.let { RemoteGeometry.clickTarget(cursor, it) },
            )
        } else gestures.endDrag()
        enqueue(events)
    }

    fun cancelGestures() = scope.launch {
        if (current()) releaseInput()
    }

    fun directTouch(point: RemotePointerPoint, phase: RemoteTouchPhase) = scope.launch {
        if (!current()) return@launch
        // Without a pixel size the touch is dropped, since the cursor position is normalized
        // against width and height.
        val pixels = pixels ?: return@launch
        if (phase == RemoteTouchPhase.Began) cursorEcho.begin()
        val events = gestures.directTouch(point, phase)
        if (enqueue(events)) {
            // The cursor moves only if the events were buffered. For example, x=540 on a width of
            // 1080 gives 0.5, clamped to 0..1.
            cursor = (cursor ?: RemoteCursorPrediction.takeover(
                null, presentation.activeDisplayId.orEmpty(), pixels.width, pixels.height,
            ))?.copy(
                normalizedX = point.normalizedX ?: (point.x / pixels.width).coerceIn(0.0, 1.0),
                normalizedY = point.normalizedY ?: (point.y / pixels.height).coerceIn(0.0, 1.0),
                manual = true,
                displayId = null,
            )
            publish()
        }
        // The echo window closes on Ended or Cancelled even when enqueue failed.
        if (phase == RemoteTouchPhase.Ended || phase == RemoteTouchPhase.Cancelled) {
            cursorEcho.end(cursor)
        }
    }

    private var displayDeadline: Job? = null
    private var displaySwitchDelayed = false
    private var displaySwitchUnconfirmed = false
    private var displayNotice: Job? = null

    fun selectDisplay(id: String) = scope.launch {
        if (!current() || displays.none { display -> display.id == id }) return@launch
        if (!presentation.availability.canAccept) return@launch
        agent.observe(false)
        releaseInput()
        // Checked again after releaseInput, so a switch starts only for a current, foreground
        // session.
        if (!current() || !foreground) return@launch
        val events = gestures.selectDisplay(id)
        if (events.isEmpty()) return@launch
        // The switch is keyed to the first event's sequence. If it is refused, no cursor, echo or
        // notice state is reset.
        if (!presentation.beginDisplaySwitch(id, events.first().sequence)) return@launch
        displaySwitchDelayed = false
        displaySwitchUnconfirmed = false
        displayNotice?.cancel()
        displayNotice = null
        cursors.beginDisplaySwitch()
        cursorEcho.reset()
        relativeInputPixels = null
        enqueue(events)
        publish()
        displayDeadline?.cancel()
        // Captured now so the slow notice appears only if the same presentation is still current
        // when the timeout fires.
        val context = presentation.presentationContext
        // The deadline runs as a child of this selection coroutine.
        displayDeadline = launch {
            delay(RemotePresentationState.DISPLAY_SWITCH_ACK_TIMEOUT_MILLIS)
            if (current() && presentation.isCurrent(context)) showSlowNotice()
        }
    }

    // Stamps each event with the current input epoch before buffering; when the flag is set the
    // per-event availability check is skipped.
    private fun enqueue(events: List<RemoteInputEvent>, resending: Boolean = false): Boolean {
        // Returns false without buffering if the session is stale, in the background, suspending
        // input, has no input epoch, or gets an empty list. One rejected event drops the whole
        // batch.
        if (!current() || !foreground || suspendingInput) return false
        val epoch = presentation.inputEpoch ?: return false
        if (events.isEmpty()) return false
        if (!resending && events.any { event -> !presentation.availability.canSend(event) }) return false
        // The epoch is read once, so every event in the batch carries the same epoch.
        events.forEach { event -> input.append(event.copy(epoch = epoch)) }
        // Overflow is checked after appending, so the events are already buffered when fail runs
        // and false is returned.
        if (input.isOverReliableCapacity()) {
            fail("input_queue_overflow")
            return false
        }
        flushInput()
        return true
    }

}
