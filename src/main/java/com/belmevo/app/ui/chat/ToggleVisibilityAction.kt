/*
 * Click callback that passes the store a ToggleVisibility transform for this row's id.
 */
package com.belmevo.app.ui.chat

internal class ToggleVisibilityAction(
    private val control: AgentDisplayStore,
    private val id: String,
) : Function0<Unit> {
    override fun invoke() {
        control.update(ToggleVisibility(id))
    }
}
