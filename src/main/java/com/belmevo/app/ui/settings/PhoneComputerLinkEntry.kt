package com.belmevo.app.ui.settings

import org.json.JSONObject

/** A computer entry of the hub's directory answer: its identity plus its link state. */
data class PhoneComputerLinkEntry(
    val deviceId: String,
    val name: String,
    val platform: String,
    /** The link's `enabled` flag. */
    val enabled: Boolean,
    val supported: Boolean?,
    val revision: Int?,
    /** Always null under the legacy access model. */
    val access: String? = null,
    /** Always false under the legacy access model. */
    val legacyNotice: Boolean = false,
    /** Read from the entry's `link` object. */
    val inUseBy: List<LinkInUse> = emptyList(),
) {
    companion object {
        /**
         * Parse one entry of the `computers` array, shape:
         * `{deviceId,name,platform,link:{supported,enabled,revision,...}}`.
         * Null when `deviceId` is missing or blank, or when the entry carries no `link`
         * or no `link.enabled`. Under the legacy access model `access` and
         * `legacyNotice` are ignored.
         */
        fun parse(j: JSONObject, accessModel: String? = null): PhoneComputerLinkEntry? {
            // A blank deviceId is treated as missing.
            val deviceId = j.text("deviceId")?.takeIf { it.isNotBlank() } ?: return null
            val link = j.optJSONObject("link") ?: return null
            // A missing enabled flag drops the entry rather than defaulting to false.
            val enabled = link.bool("enabled") ?: return null
            // Only the exact string "legacy" counts; null or any other model keeps access and
            // legacyNotice.
            val legacy = accessModel == "legacy"
            return PhoneComputerLinkEntry(
                deviceId = deviceId,
                name = j.text("name").orEmpty(),
                platform = j.text("platform").orEmpty(),
                enabled = enabled,
                supported = link.bool("supported"),
                revision = link.int("revision"),
                access = link.text("access").takeUnless { legacy },
                legacyNotice = !legacy && link.bool("legacyNotice") == true,
                inUseBy = LinkInUse.list(link),
            )
        }

        /** Every parseable entry of a full hub answer. */
        fun parseDirectory(body: JSONObject): List<PhoneComputerLinkEntry> {
            // A missing computers array yields an empty list.
            val devices = body.optJSONArray("computers") ?: return emptyList()
            // accessModel is read once from the whole answer and applied to every entry.
            val legacy = body.text("accessModel")
            return buildList {
                for (i in 0 until devices.length()) {
                    // Non-object elements and unparseable entries are skipped; the remaining
                    // entries still load.
                    devices.optJSONObject(i)?.let { PhoneComputerLinkEntry.parse(it, legacy) }?.let(::add)
                }
            }
        }
    }
}
