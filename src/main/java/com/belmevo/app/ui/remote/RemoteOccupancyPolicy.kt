/*
 * Rewrites the session-limit error into an agent-specific reason and builds a Chinese or English
 * notice naming the host.
 */
package com.belmevo.app.ui.remote

object RemoteOccupancyPolicy {
    const val AGENT_REASON = "remote_session_agent_control"

    fun reason(error: String, occupant: String?): String {
        return if (
            error == "remote_session_limit"
            && occupant == "agent"
        ) AGENT_REASON else error
    }

    fun agentMessage(hostName: String?, zh: Boolean): String {
        // A null or empty host name falls back to a generic phrase in the chosen language.
        val host = hostName?.takeIf { it.isNotEmpty() }
            ?: if (zh) "这台电脑" else "This computer"
        return if (zh)
            "$host 正在被 Agent 操控屏幕。停止那边的操控后才能远程控制。"
        else
            "$host is being controlled by an Agent. Stop that control before connecting remotely."
    }
}
