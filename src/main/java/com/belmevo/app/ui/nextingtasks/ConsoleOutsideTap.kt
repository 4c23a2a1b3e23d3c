/*
 * Modifier element that creates a ConsoleOutsideNode and updates it in place with new panel, slop
 * and dismiss values.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal data class ConsoleOutsideTap(
    val panel: Rect,
    val slop: Float,
    val dismiss: () -> Unit,
) : ModifierNodeElement<ConsoleOutsideNode>() {

    override fun create() = ConsoleOutsideNode(panel, slop, dismiss)

    /**
     * Changes the fields on the existing node instead of replacing it, so a tap already in
     * progress survives the update.
     */
    override fun update(node: ConsoleOutsideNode) {
        node.panel = panel
        node.slop = slop
        node.dismiss = dismiss
    }

    override fun InspectorInfo.inspectableProperties() {
        name = "consoleOutsideTap"
    }
}
