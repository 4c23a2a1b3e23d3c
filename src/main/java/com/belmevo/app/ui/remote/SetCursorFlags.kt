package com.belmevo.app.ui.remote

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.cursor.CursorSession

import org.json.JSONObject

/**
 * Issues Cursor's non-title updates sequentially. Returns the archive response,
 * or null when no archive change was requested.
 */
internal suspend fun setCursorFlags(
    pin: Boolean?,
    archive: Boolean?,
    api: QuanemexCloudAPI,
    session: CursorSession
): JSONObject? {
    // Pin is sent first and its response is dropped; a null flag sends nothing.
    pin?.let { api.setCursorPin(session.id, it) }
    return archive?.let { api.setCursorArchive(session.id, it) }
}
