/*
 * Drag-cancel callback that clears the dragged id and zeroes the distance without calling move, so
 * an aborted drag leaves the order unchanged.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val dragged: MutableState<String?>,
    private val distance: MutableFloatState,
) : Function0<Unit> {
    override fun invoke() {
        dragged.value = null
        distance.floatValue = 0f
    }
}
