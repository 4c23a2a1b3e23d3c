/*
 * Trims and length-checks agent session titles, and applies sidebar archive actions to a session
 * list by returning a new list where only the session with a matching key changes.
 */
package com.belmevo.app.data.model

fun normalizeAgentSessionTitle(value: String): String {
    val trimmed = value.trim()
    val length = trimmed.codePointCount(0, trimmed.length)
    // Length counts code points, so an emoji counts once; a blank title trims to 0 and throws.
    require(length in 1..120) { "session_title_invalid" }
    return trimmed
}

fun applyCodexSidebarMutation(
    sessions: List<CCSession>,
    sessionId: String,
    action: CodexSidebarAction,
): List<CCSession> =
    sessions.map { session ->
        if (session.key != sessionId) {
            session
        } else {
            val fields =
                (session.sidebarProjectionFields.orEmpty() + "archived")
            when (action) {
                CodexSidebarAction.Archive -> session.copy(
                    archived = true,
                    sidebarProjectionFields = fields,
                )
                CodexSidebarAction.Unarchive -> session.copy(
                    archived = false,
                    sidebarProjectionFields = fields,
                )
                // Rename leaves the matched session unchanged.
                CodexSidebarAction.Rename -> session
            }
        }
    }
