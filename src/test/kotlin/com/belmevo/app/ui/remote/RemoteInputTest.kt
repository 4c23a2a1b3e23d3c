/*
 * Checks that remote input events keep their meaning and order through the codec, and that order
 * stamps restart with each input epoch. The gesture mapper builds event lists, wire sends each
 * event through encode and decode, and the order counter stamps events apart from the mapper's own
 * sequence numbers.
 */
package com.belmevo.app.ui.remote

import org.junit.Assert.assertEquals
import org.junit.Test

/** R4: touches, keys and text become control events that survive the wire in order. */
class RemoteInputTest {
    /**
     * Every event gets input epoch 3 before encoding; decoding returns one event per input, in the
     * same order.
     */
    private fun wire(events: List<RemoteInputEvent>) = events.map { RemoteInputCodec.decode(RemoteInputCodec.encode(it.copy(inputEpoch = 3))) }

    @Test
    fun tapsKeysAndTextKeepTheirMeaning() {
        val gestures = RemoteGestureMapper()
        // A double click gives a down event and then an up event, and both carry click count 2.
        val tap = wire(gestures.tapPrimary(RemotePointerPoint(10.0, 20.0, 0.1, 0.2), clickCount = 2))
        assertEquals(listOf(true, false), tap.map { it.isDown })
        assertEquals(listOf(2, 2), tap.map { it.clickCount })
        assertEquals(10.0, tap.first().positionX)

        val key = wire(gestures.key(51, 0, down = true))
        assertEquals(51, key.single().keyCode)

        val typed = wire(gestures.text("héllo"))
        assertEquals("héllo", typed.joinToString("") { it.text.orEmpty() })
        // Sequences keep rising across all gestures of one mapper.
        val all = tap + key + typed
        // Comparing the list with its sorted copy catches any sequence number that went backwards,
        // within or between gestures.
        assertEquals(all.map { it.sequence }.sorted(), all.map { it.sequence })
    }

    @Test
    fun ordersRestartWithEachInputEpoch() {
        val counter = RemoteInputOrderCounter()
        val event = RemoteInputEvent("keyboard.key", 1, inputEpoch = 7, keyCode = 1, isDown = true)
        // Two stamps in epoch 7 are numbered 1 and 2; a stamp in epoch 8 starts again at 1, and
        // after it epoch 7 is no longer current.
        assertEquals(listOf(1L, 2L), listOf(counter.stamp(event), counter.stamp(event)).map { it.orderSequence })
        assertEquals(1L, counter.stamp(event.copy(inputEpoch = 8)).orderSequence)
        assertEquals(false, counter.isCurrent(7))
    }
}
