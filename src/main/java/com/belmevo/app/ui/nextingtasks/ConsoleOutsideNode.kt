/*
 * Detects a single-finger tap outside a panel rectangle and calls dismiss, without consuming any
 * pointer change. It listens only in the Final pass and ignores consumption, so taps that other
 * handlers consumed still count. The down position is recorded only outside the panel. Moving
 * farther than slop, a second finger or cancellation abandons the tap.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.changedToDownIgnoreConsumed
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.node.PointerInputModifierNode
import androidx.compose.ui.unit.IntSize

internal class ConsoleOutsideNode(
    var panel: Rect,
    var slop: Float,
    var dismiss: () -> Unit,
) : Modifier.Node(), PointerInputModifierNode {

    private var down: Offset? = null

    /**
     * Lets sibling nodes receive the same events as well.
     */
    override fun sharePointerInputWithSiblings(): Boolean = true

    override fun onCancelPointerInput() {
        down = null
    }

    override fun onPointerEvent(
        pointerEvent: PointerEvent,
        pass: PointerEventPass,
        bounds: IntSize,
    ) {
        if (pass != PointerEventPass.Final) {
            return
        }

        // 多指不是单指点击。直接放弃；不要消耗。
        val changes = pointerEvent.changes
        // Any event with more or fewer than one change resets the pending tap.
        if (changes.size != 1) {
            down = null
            return
        }

        val change = changes.single()

        if (change.changedToDownIgnoreConsumed()) {
            // A down inside the panel stores null, so that gesture can never dismiss.
            down = change.position.takeUnless { panel.contains(it) }
        }

        val start = down ?: return
        // Checked before the up test, so the release position must also lie within slop. With slop
        // 8 and a down at (10,10), an up at (14,13) is 5 away and dismisses; an up at (20,10) is
        // 10 away and cancels.
        if ((change.position - start).getDistance() > slop) {
            down = null
            return
        }
        if (change.changedToUpIgnoreConsumed()) {
            down = null
            dismiss()
        }
    }
}
