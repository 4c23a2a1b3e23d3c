package com.belmevo.app.ui.settings

import org.json.JSONObject

/** A security event reported for this account. Only [id] and [kind] are required;
 *  the device fields and the verdict are optional. */
data class SecurityEvent(
    val id: String,
    val kind: String,
    val deviceId: String?,
    val deviceName: String?,
    val platform: String?,
    val deviceClass: String?,
    val at: Long,
    val verdict: String?
) {
    companion object {
        /** Parses an event; returns null when `id` or `kind` is missing or blank.
         *  Missing, null or blank optional fields become null. */
        fun parse(j: JSONObject): SecurityEvent? {
            // The has/isNull checks come first because optString turns JSON null into the text
            // "null". Absent, null and blank values all become null.
            fun str(k: String) = if (!j.has(k) || j.isNull(k)) null else j.optString(k).ifBlank { null }
            val id = str("id") ?: return null
            val kind = str("kind") ?: return null
            // When "device" is missing or not an object, d is null and all four device fields are
            // null.
            val d = j.optJSONObject("device")
            return SecurityEvent(
                id = id, kind = kind,
                deviceId = d?.let { x -> if (!x.has("deviceId") || x.isNull("deviceId")) null else x.optString("deviceId").ifBlank { null } },
                deviceName = d?.let { x -> if (!x.has("name") || x.isNull("name")) null else x.optString("name").ifBlank { null } },
                platform = d?.let { x -> if (!x.has("platform") || x.isNull("platform")) null else x.optString("platform").ifBlank { null } },
                deviceClass = d?.let { x -> if (!x.has("class") || x.isNull("class")) null else x.optString("class").ifBlank { null } },
                at = (j.opt("at") as? Number)?.toLong() ?: 0L,
                verdict = str("verdict")
            )
        }
    }
}
