/*
 * Turns pointer, touch, keyboard, display and cancel requests into lists of RemoteInputEvent, each
 * stamped with a fresh number from one shared, increasing counter. A single pressed flag tracks a
 * held left button: the drag and touch methods set or clear it, moves and hovers report it as
 * pressedButtons, and primary taps are refused while it is set. Relative move totals build up in
 * motionX and motionY. Invalid points, non-finite values, oversized text and an exhausted counter
 * all yield an empty list instead of events.
 */
package com.belmevo.app.ui.remote

import java.text.BreakIterator

/** Converts validated pointer, touch and keyboard gestures into sequenced remote input events. */
class RemoteGestureMapper(initialSequence: Long = 0L) {
    /**
     * Holds the last issued number; next pre-increments it, so with the default of 0 the first
     * event carries 1.
     */
    private var sequence = initialSequence
    private var pressed = false
    private var motionX = 0.0
    private var motionY = 0.0

    /**
     * Returns null at Long.MAX_VALUE instead of wrapping, so from then on every method that asks
     * for a number emits nothing.
     */
    private fun next(): Long? = if (sequence == Long.MAX_VALUE) null else ++sequence
    private val held: List<String> get() = if (pressed) HELD_PRIMARY else emptyList()

    private fun event(kind: String, make: (RemoteInputEvent) -> RemoteInputEvent): List<RemoteInputEvent> {
        // The make lambda runs only after a number is obtained, so state changes inside it
        // (pressed, motion totals) are skipped when the counter is exhausted.
        val current = next() ?: return emptyList()
        return listOf(make(RemoteInputEvent(kind, current)))
    }

    fun move(dx: Double, dy: Double): List<RemoteInputEvent> {
        val nextX = motionX + dx
        val nextY = motionY + dy
        // The sums are checked as well, since two finite values can add up to infinity. A rejected
        // move leaves the totals untouched; for example, motionX 3.0 with dx 2.0 stores 5.0 only
        // once the event is built.
        if (listOf(dx, dy, nextX, nextY).any { !it.isFinite() }) return emptyList()
        return event("pointer.move") {
            motionX = nextX
            motionY = nextY
            it.copy(deltaX = dx, deltaY = dy, motionX = nextX, motionY = nextY, pressedButtons = held)
        }
    }

    private fun RemoteInputEvent.positioned(point: RemotePointerPoint?) = copy(
        positionX = point?.x,
        positionY = point?.y,
        normalizedX = point?.normalizedX,
        normalizedY = point?.normalizedY
    )

    private fun tap(button: String, point: RemotePointerPoint?, clickCount: Int? = null): List<RemoteInputEvent> {
        if (point?.valid == false) return emptyList()
        // Down is taken before up, so a successful tap carries consecutive numbers n and n+1.
        val down = next() ?: return emptyList()
        val up = next() ?: return emptyList()
        return listOf(
            RemoteInputEvent("pointer.button", down, button = button, isDown = true, clickCount = clickCount)
                .positioned(point),
            RemoteInputEvent("pointer.button", up, button = button, isDown = false, clickCount = clickCount)
                .positioned(point)
        )
    }

    /**
     * Refused during a drag, so no second left down/up pair can interleave with the held button.
     */
    fun tapPrimary(point: RemotePointerPoint? = null, clickCount: Int? = null): List<RemoteInputEvent> =
        if (pressed) emptyList() else tap("left", point, clickCount)

    fun tapSecondary(point: RemotePointerPoint? = null): List<RemoteInputEvent> = tap("right", point)

    fun beginDrag(point: RemotePointerPoint? = null): List<RemoteInputEvent> =
        if (pressed || point?.valid == false) emptyList() else event("pointer.button") {
            pressed = true
            it.copy(button = "left", isDown = true).positioned(point)
        }

    fun endDrag(): List<RemoteInputEvent> =
        if (!pressed) emptyList() else event("pointer.button") { pressed = false; it.copy(button = "left", isDown = false) }

    /**
     * The point is clamped only after the validity check, so an invalid point is dropped rather
     * than snapped into range.
     */
    fun hover(point: RemotePointerPoint): List<RemoteInputEvent> =
        if (!point.valid) emptyList() else event("pointer.absolute") { it.copy(pressedButtons = held).positioned(point.clamped()) }

    fun scroll(dx: Double, dy: Double): List<RemoteInputEvent> =
        if (!dx.isFinite() || !dy.isFinite()) emptyList() else event("pointer.scroll") { it.copy(deltaX = dx, deltaY = dy) }

    fun directTouch(point: RemotePointerPoint, phase: RemoteTouchPhase): List<RemoteInputEvent> {
        if (!point.valid) return emptyList()
        val safe = point.clamped()
        return when (phase) {
            RemoteTouchPhase.Began -> beginDrag(safe)
            // During a touch, moves become absolute hovers, and only while the button is held;
            // otherwise they are dropped.
            RemoteTouchPhase.Moved -> if (pressed) hover(safe) else emptyList()
            // Ended and Cancelled both release the button; unlike endDrag, the release carries the
            // clamped touch position.
            RemoteTouchPhase.Ended, RemoteTouchPhase.Cancelled -> if (!pressed) emptyList() else event("pointer.button") {
                pressed = false
                it.copy(button = "left", isDown = false).positioned(safe)
            }
        }
    }

    fun text(value: String): List<RemoteInputEvent> =
        if (value.isEmpty() || RemoteWireJson.bytes(value) > 4096) emptyList() else event("keyboard.text") { it.copy(text = value) }

    /** Splits text at grapheme cluster boundaries into chunks of at most 4096 bytes each. */
    fun committedText(value: String): List<RemoteInputEvent> = committedChunks(value)?.flatMap(::text) ?: emptyList()

    /**
     * Packs graphemes greedily into chunks of up to 4096 bytes. It returns null if any single
     * grapheme exceeds that size, so callers then emit nothing. For example, graphemes of 3000 and
     * 2000 bytes give two chunks, and an empty string gives an empty list.
     */
    private fun committedChunks(value: String): List<String>? {
        val result = mutableListOf<String>()
        val chunk = StringBuilder()
        var bytes = 0
        val iterator = BreakIterator.getCharacterInstance()
        iterator.setText(value)
        var start = iterator.first()
        var end = iterator.next()
        while (end != BreakIterator.DONE) {
            val grapheme = value.substring(start, end)
            val graphemeBytes = RemoteWireJson.bytes(grapheme)
            if (graphemeBytes > 4096) return null
            // The current chunk is flushed before the grapheme that would overflow it, so
            // graphemes are never split.
            if (bytes + graphemeBytes > 4096) { result += chunk.toString(); chunk.clear(); bytes = 0 }
            chunk.append(grapheme); bytes += graphemeBytes
            start = end; end = iterator.next()
        }
        if (chunk.isNotEmpty()) result += chunk.toString()
        return result
    }

    /** Sends each line as chunked text, separating lines with a key 36 press and release. */
    fun imeText(value: String): List<RemoteInputEvent> {
        if (value.isEmpty()) return emptyList()
        // Normalizing "\r\n" first makes it one break, while a lone "\r" also splits. The return
        // inside map ends the whole call if any line fails. For example, "a\r\nb" gives text a,
        // key 36 down, key 36 up, then text b.
        val lines = value.replace("\r\n", "\n").split('\n', '\r').map { committedChunks(it) ?: return emptyList() }
        return buildList {
            lines.forEachIndexed { index, chunks ->
                if (index > 0) { addAll(key(36, down = true)); addAll(key(36, down = false)) }
                chunks.forEach { addAll(text(it)) }
            }
        }
    }

    fun key(code: Int, modifiers: Int = 0, down: Boolean): List<RemoteInputEvent> =
        event("keyboard.key") { it.copy(keyCode = code, modifiers = modifiers, isDown = down) }

    fun selectDisplay(id: String): List<RemoteInputEvent> =
        if (id.isEmpty() || RemoteWireJson.bytes(id) > 256) emptyList() else event("display.select") { it.copy(displayId = id) }

    fun displayPresented(marker: Long): List<RemoteInputEvent> =
        event("display.presented") { it.copy(frameMarkerToken = marker) }

    /** Releases a held drag button, then reports the released state for the given generation. */
    fun cancel(generation: String): List<RemoteInputEvent> = endDrag() + if (generation.isEmpty()) emptyList() else
        event("input.releasedState") { it.copy(generation = generation) }

    /**
     * Shared list reported as pressedButtons while a drag holds the left button.
     */
    private companion object { val HELD_PRIMARY = listOf("left") }
}
