/*
 * Semantics block that gives a reorderable row two accessibility custom actions, each calling move
 * through MoveUpAction or MoveDownAction with a step of -1 or 1, labelled in Chinese when zh is
 * true and in English otherwise.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.customActions

internal class CustomActionsSemantics(
    private val bound: Boolean,
    private val zh: Boolean,
    private val id: String,
    private val control: AgentDisplayStore,
    private val latestOrder: State<List<String>>,
    private val known: List<String>,
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        // A row with bound false returns before customActions is set, so accessibility users get
        // no reorder actions for it.
        if (!bound) return
        semantics.customActions = listOf(
            CustomAccessibilityAction(
                label = if (zh) "上移" else "Move up",
                action = MoveUpAction(id, control, latestOrder, known),
            ),
            CustomAccessibilityAction(
                label = if (zh) "下移" else "Move down",
                action = MoveDownAction(id, control, latestOrder, known),
            ),
        )
    }
}
