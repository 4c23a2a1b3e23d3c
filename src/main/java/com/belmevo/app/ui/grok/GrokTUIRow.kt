/*
 * Tags each GrokTUIBlock with a row kind so a list can choose how to draw it, while ToolGroup
 * gathers several blocks under one title. Every row kind exposes a string key through the shared
 * id property.
 */
package com.belmevo.app.ui.grok

sealed class GrokTUIRow {
    data class User(val block: GrokTUIBlock) : GrokTUIRow()
    data class Thinking(val block: GrokTUIBlock) : GrokTUIRow()
    data class Tool(val block: GrokTUIBlock) : GrokTUIRow()
    data class Assistant(val block: GrokTUIBlock) : GrokTUIRow()
    data class Edit(val block: GrokTUIBlock) : GrokTUIRow()
    data class Execute(val block: GrokTUIBlock) : GrokTUIRow()
    data class Unavailable(val block: GrokTUIBlock) : GrokTUIRow()
    data class ToolGroup(
        val tools: List<GrokTUIBlock>,
        val title: String
    ) : GrokTUIRow()

    /**
     * Single-block rows reuse their block's id, and a group with tools [a, b] takes a's id.
     */
    val id: String
        get() = when (this) {
            is User -> block.id
            is Thinking -> block.id
            is Tool -> block.id
            is Execute -> block.id
            is Edit -> block.id
            is Assistant -> block.id
            is Unavailable -> block.id
            // An empty group falls back to its title as the id
            is ToolGroup -> tools.firstOrNull()?.id ?: title
        }
}
