/*
 * Queues remote input events within one input epoch, keeping reliable events in order and merging
 * later unreliable events of the same kind. Merged pointer.move and pointer.scroll events sum
 * their deltas and keep the earliest queue time. Motion past the age limit is expired on append
 * and drain. Deltas from dropped pointer moves are subtracted from later pointer.move positions.
 */
package com.belmevo.app.ui.remote

internal class RemoteInputBuffer(
    maxReliableEvents: Int,
    maximumMotionAgeNs: Long = 250_000_000,
) {
    /**
     * A zero or negative limit becomes 1, so isOverReliableCapacity turns true once two reliable
     * events are queued.
     */
    private val capacity = maxOf(1, maxReliableEvents)
    private val maximumMotionAge = maxOf(0L, maximumMotionAgeNs)
    private val events = mutableListOf<Entry>()
    private var hasMotionBasis = false
    private var motionEpoch: Long? = null
    // Accumulated deltas of pointer moves that were dropped before being sent.
    private var droppedMotionDX = 0.0
    private var droppedMotionDY = 0.0

    /**
     * Counts only motion removed for age; clear and epoch changes leave it unchanged.
     */
    var expiredMotionCount = 0
        private set

    val isOverReliableCapacity: Boolean
        get() = events.count { it.event.isReliable() } > capacity

    val isEmpty: Boolean
        get() = events.isEmpty()

    val first: RemoteInputEvent?
        get() = events.firstOrNull()?.event

    fun append(event: RemoteInputEvent, nowNs: Long = System.nanoTime()) {
        // The first append, or one with a different inputEpoch, empties the queue and zeroes the
        // dropped totals before anything is added.
        if (!hasMotionBasis || event.inputEpoch != motionEpoch) {
            clear(resetMotionBasis = true)
            hasMotionBasis = true
            motionEpoch = event.inputEpoch
        }
        if (event.isReliable()) {
            events += Entry(event, nowNs)
            return
        }
        expireUncommittedMotion(nowNs)
        val lastReliableIndex = events.indexOfLast { it.event.isReliable() }
        // Only unreliable events after the last reliable one may be coalesced.
        val existingIndex = (events.lastIndex downTo lastReliableIndex + 1)
            .firstOrNull { events[it].event.kind == event.kind }
        val existing = existingIndex?.let(events::removeAt)
        var merged = if (event.kind == "pointer.move") {
            // Compensate the absolute position for motion that was dropped.
            val correctedX = event.motionX?.let { it - droppedMotionDX }
            val correctedY = event.motionY?.let { it - droppedMotionDY }
            event.copy(motionX = correctedX, motionY = correctedY)
        } else {
            event
        }
        val isDelta = event.kind in listOf("pointer.move", "pointer.scroll")
        if (existing != null && isDelta) {
            merged = merged.copy(
                deltaX = (merged.deltaX ?: 0.0) + (existing.event.deltaX ?: 0.0),
                deltaY = (merged.deltaY ?: 0.0) + (existing.event.deltaY ?: 0.0),
            )
        }
        // Keeping the existing queuedAt means merging never refreshes age: moves queued at 0 and
        // 200 ms become one entry that still expires after 250 ms.
        events += Entry(merged, existing?.queuedAt ?: nowNs)
    }

    private fun discardMotion(event: RemoteInputEvent) {
        if (event.kind == "pointer.move") {
            droppedMotionDX += event.deltaX ?: 0.0
            droppedMotionDY += event.deltaY ?: 0.0
        }
    }

    private fun expireUncommittedMotion(nowNs: Long) {
        val lastReliableIndex = events.indexOfLast { it.event.isReliable() }
        for (index in events.indices.reversed()) {
            if (index <= lastReliableIndex) continue
            // With the 250 ms default, an entry queued at 0 survives a check at 250 ms but is
            // dropped at 251 ms.
            if (nowNs - events[index].queuedAt <= maximumMotionAge) continue
            discardMotion(events.removeAt(index).event)
            expiredMotionCount++
        }
    }

    fun prepend(prefix: List<RemoteInputEvent>, nowNs: Long = System.nanoTime()) {
        events.addAll(0, prefix.map { Entry(it, nowNs) })
    }

    fun clear(resetMotionBasis: Boolean = false) {
        if (resetMotionBasis) {
            hasMotionBasis = false
            motionEpoch = null
            droppedMotionDX = 0.0
            droppedMotionDY = 0.0
        } else {
            // This folds every queued pointer.move delta into the dropped totals, whether or not
            // the event is reliable.
            events.forEach { discardMotion(it.event) }
        }
        events.clear()
    }

    fun drain(nowNs: Long = System.nanoTime()): List<RemoteInputEvent> {
        expireUncommittedMotion(nowNs)
        val drained = events.map { it.event }
        events.clear()
        return drained
    }

    private data class Entry(val event: RemoteInputEvent, val queuedAt: Long)
}
