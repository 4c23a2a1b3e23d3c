/*
 * The sync decisions for the agent rail: keep, confirmed, push or adopt an id, or abandon with an
 * optional id to adopt.
 */
package com.belmevo.app.ui.chat

sealed class AgentRailCloudSync {
    data object Keep : AgentRailCloudSync()

    data object Confirmed : AgentRailCloudSync()

    data class Push(val id: String) : AgentRailCloudSync()

    data class Adopt(val id: String) : AgentRailCloudSync()

    data class Abandon(val adopt: String?) : AgentRailCloudSync()
}
