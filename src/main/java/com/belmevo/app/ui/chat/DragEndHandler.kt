/*
 * Drag-end callback that turns the accumulated vertical distance into a whole number of rows,
 * passes that step to move for this row, and then clears the drag state.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.math.roundToInt

internal class DragEndHandler(
    private val id: String,
    private val rowHeight: Float,
    private val distance: MutableFloatState,
    private val control: AgentDisplayStore,
    private val latestOrder: State<List<String>>,
    private val known: List<String>,
    private val dragged: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        move(
            control,
            latestOrder,
            known,
            id,
            (distance.floatValue / rowHeight).roundToInt(),
        )
        dragged.value = null
        distance.floatValue = 0f
    }
}
