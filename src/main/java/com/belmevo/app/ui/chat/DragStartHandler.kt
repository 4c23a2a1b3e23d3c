/*
 * Drag-start callback that marks this row as the dragged one and zeroes the distance so no offset
 * carries over from an earlier drag; the touch offset is ignored.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class DragStartHandler(
    private val id: String,
    private val dragged: MutableState<String?>,
    private val distance: MutableFloatState,
) : Function1<Offset, Unit> {
    override fun invoke(offset: Offset) {
        dragged.value = id
        distance.floatValue = 0f
    }
}
