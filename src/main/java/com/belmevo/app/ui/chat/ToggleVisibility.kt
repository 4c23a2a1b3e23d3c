/*
 * Configuration transform that flips whether id is in hidden.
 */
package com.belmevo.app.ui.chat

internal class ToggleVisibility(
    private val id: String,
) : Function1<AgentDisplayConfiguration, AgentDisplayConfiguration> {
    override fun invoke(current: AgentDisplayConfiguration) = current.copy(
        order = (current.order + id).distinct(),
        hidden = if (id in current.hidden) current.hidden - id else current.hidden + id,
    )
}
