/*
 * Graphics-layer block that shifts only the row being dragged by the accumulated distance and
 * draws rows with bound false at 45% opacity.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class ItemGraphicsLayer(
    private val id: String,
    private val bound: Boolean,
    private val dragged: MutableState<String?>,
    private val distance: MutableFloatState,
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Every row reads the same dragged state, so any row whose id does not match stays at
        // translation 0.
        val active = dragged.value == id
        graphicsLayer.translationY = if (active) distance.floatValue else 0f
        graphicsLayer.alpha = if (bound) 1f else 0.45f
    }
}
