/*
 * Per-event drag callback that adds each vertical delta to the shared distance, which
 * ItemGraphicsLayer reads as the dragged row's offset.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange

internal class DragChangeHandler(
    private val distance: MutableFloatState,
) : Function2<PointerInputChange, Offset, Unit> {
    override fun invoke(change: PointerInputChange, dragAmount: Offset) {
        // Consuming the change keeps other gesture handlers from also acting on this movement.
        change.consume()
        distance.floatValue += dragAmount.y
    }
}
