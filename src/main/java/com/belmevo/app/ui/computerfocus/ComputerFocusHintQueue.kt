/*
 * Holds hints in arrival order with a cursor on the shown one. enqueue ignores an id already held,
 * and advance moves on only when given the current hint's id.
 */
package com.belmevo.app.ui.computerfocus

/** FIFO of hints, shown one at a time. */
data class ComputerFocusHintQueue(
    private val hints: List<ComputerFocusHint> = emptyList(),
    val index: Int = 0,
) {
    val current: ComputerFocusHint? get() = hints.getOrNull(index)
    val count: Int get() = hints.size

    fun enqueue(hint: ComputerFocusHint): ComputerFocusHintQueue {
        if (hints.any { it.id == hint.id }) return this
        // Append and keep the current position.
        return copy(hints = hints + hint)
    }

    fun advance(id: String): ComputerFocusHintQueue {
        if (current?.id != id) return this
        // Past the last hint the queue resets to empty: for example, count 3 at index 2 advances
        // to an empty queue.
        if (index + 1 == count) return ComputerFocusHintQueue()
        return copy(index = index + 1)
    }

    companion object {
        const val DWELL_MS = 4000L
    }
}
