/*
 * Pointer-input handler that wires the drag callbacks for one row: start records the row, each
 * move adds its vertical delta, end converts the distance into a step for move and resets, and
 * cancel resets without moving. ItemGraphicsLayer reads the same dragged and distance states to
 * draw the offset.
 */
package com.belmevo.app.ui.chat

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ItemDragGestures(
    private val bound: Boolean,
    private val id: String,
    private val dragged: MutableState<String?>,
    private val distance: MutableFloatState,
    private val rowHeight: Float,
    private val control: AgentDisplayStore,
    private val latestOrder: State<List<String>>,
    private val known: List<String>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // A row with bound false returns here at once, so it never starts a drag.
        if (!bound) return
        detectDragGestures(
            onDragStart = DragStartHandler(id, dragged, distance),
            onDragEnd = DragEndHandler(id, rowHeight, distance, control, latestOrder, known, dragged),
            onDragCancel = DragCancelHandler(dragged, distance),
            onDrag = DragChangeHandler(distance),
        )
    }
}
