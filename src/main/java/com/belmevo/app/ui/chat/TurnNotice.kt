/*
 * Looks up the notice for a session id, or null when none exists.
 */
package com.belmevo.app.ui.chat

internal val turnNotice: suspend (Map<String, String>, String) -> String? =
    { notices, sessionId -> notices[sessionId] }
