package com.belmevo.app.ui.settings

import org.json.JSONObject

/**
 * The hub's own reading of a computer's link row. `access` is dropped when the hub
 * answers with `accessModel:"legacy"`.
 */
data class PhoneComputerLinkSetting(
    val deviceId: String,
    val enabled: Boolean,
    val revision: Int,
    val updatedAt: Double? = null,
    val access: String? = null,
) {
    companion object {
        /** An answer body's `setting`; null if absent/malformed.
         *  The hub signals its model outside the setting object — under the
         *  legacy model a present `setting.access` is still discarded. */
        fun parseAnswer(body: JSONObject?): PhoneComputerLinkSetting? {
            val parsed = parse(body?.optJSONObject("setting")) ?: return null
            // The model flag sits on the outer body, so it is read there, not from setting.
            val legacy = body?.text("accessModel") == "legacy"
            return if (legacy) parsed.copy(access = null) else parsed
        }

        fun parse(j: JSONObject?): PhoneComputerLinkSetting? {
            j ?: return null
            // Each inner `return null` exits parse: a missing deviceId, enabled or revision
            // rejects the setting, while a null or non-numeric updatedAt just becomes null.
            return PhoneComputerLinkSetting(
                deviceId = j.text("deviceId") ?: return null,
                enabled = j.bool("enabled") ?: return null,
                revision = j.int("revision") ?: return null,
                updatedAt = if (j.isNull("updatedAt")) null else (j.opt("updatedAt") as? Number)?.toDouble(),
                access = j.text("access"),
            )
        }
    }
}
