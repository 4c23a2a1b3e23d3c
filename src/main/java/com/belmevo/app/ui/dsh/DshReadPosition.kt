/*
 * Converts a reading position to JSON and back; parsing returns null unless followLatest is a
 * boolean, and keeps the anchor only when its key is nonblank text of at most 1024 characters and
 * its offset is a number.
 */
package com.belmevo.app.ui.dsh

import org.json.JSONObject

data class DshReadPosition(val followLatest: Boolean, val anchor: DshReadAnchor?) {
    fun toJson(): JSONObject = JSONObject().put("followLatest", followLatest).also { output ->
        anchor?.let { value -> output.put("anchor", JSONObject().put("key", value.key).put("offset", value.scrollOffset)) }
    }

    companion object {
        fun fromJson(value: JSONObject?): DshReadPosition? {
            if (value == null || value.opt("followLatest") !is Boolean) return null
            val nested = value.optJSONObject("anchor")
            val key = (nested?.opt("key") as? String)?.takeIf { it.isNotBlank() && it.length <= 1024 }
            // An offset of 5,000,000 is clamped to 1,000,000, and a non-numeric offset leaves the
            // anchor null.
            val anchor = nested?.opt("offset")?.let { raw ->
                key?.let { current ->
                    DshReadAnchor(current, (raw as? Number)?.toInt()?.coerceIn(-1_000_000, 1_000_000) ?: return@let null)
                }
            }
            return DshReadPosition(value.getBoolean("followLatest"), anchor)
        }
    }
}
