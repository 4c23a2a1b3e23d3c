package com.belmevo.app.data.model

import org.json.JSONObject

/**
 * One session window descriptor: version, page count, page limit, page size
 * and whether more sessions are available.
 */
data class CodexSessionWindow(
    val version: Int,
    val pages: Int,
    val maxPages: Int,
    val pageSize: Int,
    val hasMore: Boolean,
) {
    /**
     * Writes the same keys decode reads, so decode(encode()) returns an equal window.
     */
    fun encode(): JSONObject = JSONObject()
        .put("version", version)
        .put("pages", pages)
        .put("maxPages", maxPages)
        .put("pageSize", pageSize)
        .put("hasMore", hasMore)

    companion object {
        const val SUPPORTED_VERSION = 1

        // Returns null for missing, malformed or unknown-version data; never throws.
        fun decode(raw: Any?): CodexSessionWindow? {
            val obj = raw as? JSONObject ?: return null
            // Any Number is accepted and truncated by toInt, so 1.0 passes as version 1 and 1.9
            // also becomes 1.
            val version = (obj.opt("version") as? Number)?.toInt() ?: return null
            // The version is checked before the other fields, so an unknown version is rejected
            // whatever its shape.
            if (version != SUPPORTED_VERSION) return null
            val pages = (obj.opt("pages") as? Number)?.toInt() ?: return null
            val maxPages = (obj.opt("maxPages") as? Number)?.toInt() ?: return null
            val pageSize = (obj.opt("pageSize") as? Number)?.toInt() ?: return null
            // Must be a real boolean; the string "true" is rejected.
            val hasMore = obj.opt("hasMore") as? Boolean ?: return null
            // Zero or negative counts reject the whole window.
            if (pages < 1 || maxPages < 1 || pageSize < 1) return null
            return CodexSessionWindow(version, pages, maxPages, pageSize, hasMore)
        }
    }
}
