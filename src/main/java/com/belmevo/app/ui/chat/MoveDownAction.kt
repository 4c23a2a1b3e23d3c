/*
 * Accessibility action that calls move for this row with a step of 1 and returns true whether or
 * not the row could move.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.State

internal class MoveDownAction(
    private val id: String,
    private val control: AgentDisplayStore,
    private val latestOrder: State<List<String>>,
    private val known: List<String>,
) : Function0<Boolean> {
    override fun invoke(): Boolean {
        move(control, latestOrder, known, id, 1)
        return true
    }
}
