/*
 * Maps the agent id "cc" to the preference id "claude", and passes every other raw id through
 * unchanged.
 */
package com.belmevo.app.ui.chat

val PreferredMacAgentId.displayPreferenceId: String
    get() = if (raw == "cc") "claude" else raw
