package com.belmevo.app.ui.pi

import org.json.JSONObject

/**
 * The shell command that continues an open Pi session as a new branch in a terminal on the
 * computer ("pi --fork"). The caller has already checked the account, device and session.
 */
internal object PiTerminalContinuation {
    /** Null when the catalog row names no source to fork from. */
    fun command(userId: String, deviceId: String, ref: PiSessionRef, session: JSONObject): String? {
        val source = session.optString("sourceId").ifBlank { return null }
        val cwd = session.optString("cwd")
        return (if (cwd.isBlank()) "" else "cd ${quote(cwd)} && ") + "pi --fork ${quote(source)}"
    }

    private fun quote(value: String) = "'" + value.replace("'", "'\\''") + "'"
}
