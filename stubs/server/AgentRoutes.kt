// Stand-in server (not the real service): the coding agents' bridges (Claude Code, Codex, Cursor,
// Grok, Kimi/OpenCode/Antigravity, Pi, the DeepSeek harness, Computer) as one stand-in computer
// whose agents answer each message with a reply computed from it (see [Agent]).
package com.belmevo.stubs.server

import com.google.gson.JsonObject

/** The one work computer the stand-in agents run on. */
object Computers {
    const val ID = "computer-stand-in"
    const val NAME = "Stand-in Mac"
    val ENGINES = listOf("cc", "codex", "cursor", "grok", "kimi", "opencode", "antigravity", "pi", "dsh", "computer")

    fun rows(): List<JsonObject> = listOf(obj(
        "deviceId" to ID, "deviceName" to NAME, "platform" to "macos", "deviceClass" to "computer", "online" to true,
        "appVersion" to "3.1.10", "firstSeenAt" to STARTED, "lastSeenAt" to nowIso(),
        "capabilities" to ENGINES.associateWith { obj("available" to true, "online" to true, "lastSeenAt" to nowIso()) },
    ))

    private val STARTED = nowIso()
}

fun agentRoutes(server: StandInServer) = Routes()
