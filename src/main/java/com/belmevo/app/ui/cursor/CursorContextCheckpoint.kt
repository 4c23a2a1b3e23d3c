/*
 * Parses a checkpoint from JSON and returns null rather than a partial object when any field is
 * missing or invalid; the hash must be exactly 64 hex characters in either case.
 */
package com.belmevo.app.ui.cursor

import org.json.JSONObject

internal data class CursorContextCheckpoint(val inode: String, val offset: Long, val sha256: String, val eventCount: Int) {
    companion object {
        fun fromJson(json: JSONObject?): CursorContextCheckpoint? {
            json ?: return null
            val inode = json.stringOrNull("inode") ?: return null
            val sha256 = json.stringOrNull("sha256") ?: return null
            if (!sha256.matches(Regex("[a-fA-F0-9]{64}"))) return null
            // optLong falls back to -1, so a missing offset fails the negative check, while zero
            // is accepted; eventCount works the same way.
            val offset = json.optLong("offset", -1)
            if (offset < 0) return null
            val eventCount = json.optInt("eventCount", -1)
            if (eventCount < 0) return null
            return CursorContextCheckpoint(inode, offset, sha256, eventCount)
        }
    }
}
