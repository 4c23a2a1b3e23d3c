package com.belmevo.app.ui.settings

import org.json.JSONObject

/**
 * Settings switch policy for computer links; the row's revision and supported flag
 * decide whether it can be changed.
 */
internal object ComputerLinkSwitchPolicy {
    /**
     * Duplicate device ids keep the last entry, because associate overwrites earlier keys.
     */
    fun rows(entries: List<PhoneComputerLinkEntry>): Map<String, ComputerLinkSwitchRow> =
        // an unknown revision is pinned to -1, which makes the row read-only.
        entries.associate { e ->
            e.deviceId to ComputerLinkSwitchRow(
                e.deviceId,
                e.enabled,
                e.revision ?: -1,
                e.supported,
                false,
                null,
                e.access,
                e.legacyNotice,
            )
        }

    /**
     * A non-null access overrides enabled and counts as on only when it is "full"; null access
     * falls back to enabled.
     */
    fun isOn(row: ComputerLinkSwitchRow): Boolean = row.access?.let { it == "full" } ?: row.enabled

    /**
     * A null supported flag still counts as writable; only an explicit false blocks changes.
     */
    private fun writable(row: ComputerLinkSwitchRow): Boolean = row.revision >= 0 && row.supported != false

    /** A switch is shown only for writable rows that are on or pending. */
    fun showsSwitch(row: ComputerLinkSwitchRow): Boolean =
        writable(row) && (row.pending || isOn(row))

    /** Writable rows that are off and not pending show an "Off" label instead of a switch. */
    fun offLabel(row: ComputerLinkSwitchRow, zh: Boolean): String? =
        if (writable(row) && !row.pending && !isOn(row)) {
            if (zh) "关闭" else "Off"
        } else {
            null
        }

    /** Turning off is shown at once as pending; turning on leaves the row unchanged. */
    fun begin(row: ComputerLinkSwitchRow, enabled: Boolean): ComputerLinkSwitchRow =
        if (enabled) row else row.copy(enabled = false, pending = true, notice = null, access = if (row.access != null) "off" else null)

    /** Applies the setting and revision returned by the commit. */
    fun succeed(row: ComputerLinkSwitchRow, setting: PhoneComputerLinkSetting): ComputerLinkSwitchRow =
        row.copy(
            enabled = setting.enabled, revision = setting.revision, access = setting.access ?: if (row.access != null) if (setting.enabled) "full" else "off" else null, pending = false, notice = null,
        )

    /**
     * The row reverts to previous unless a stale conflict came with a fresh row, which then
     * replaces it.
     */
    fun fail(
        previous: ComputerLinkSwitchRow,
        failure: String,
        fresh: ComputerLinkSwitchRow?,
        zh: Boolean,
    ): ComputerLinkSwitchRow {
        // a stale failure without a fresh row is treated as a refusal.
        val effectiveFailure = if (failure == "stale" && fresh == null) "refused" else failure
        val effectiveFresh = if (effectiveFailure == "stale") fresh else null
        val notice = when (effectiveFailure) {
            "stale" -> if (zh) "设置已在别处更新，已显示最新状态。" else "This was changed elsewhere. Showing the latest setting."
            "offline" -> if (zh) "网络不通，已恢复原来的设置。" else "No connection. The previous setting is back."
            else -> if (zh) "没有改成功，已恢复原来的设置。" else "Couldn't change it. The previous setting is back."
        }
        // Pending is always cleared here, so the switch stops showing a change in progress.
        return (effectiveFresh ?: previous).copy(pending = false, notice = notice)
    }

    /** Parses the current setting from an HTTP 409 error body; null for anything else. */
    fun staleSetting(error: Throwable): PhoneComputerLinkSetting? {
        // DOT_MATCHES_ALL lets the body span several lines; a null message matches nothing.
        val match = Regex("^HTTP 409: (.*)$", RegexOption.DOT_MATCHES_ALL).find(error.message ?: "")
        // A malformed body gives null instead of throwing.
        return match?.let { runCatching { PhoneComputerLinkSetting.parseAnswer(JSONObject(it.groupValues[1])) }.getOrNull() }
    }
}
