/*
 * Turns engine usage quota responses into what the quota cards show. merge decides which response
 * to keep when a new one arrives. visible and windowSortIndex choose and order the windows, and
 * percent feeds detail and freshness, which build the English or Chinese text for each card. Reset
 * times are seconds and are multiplied by 1000 before being compared with now in milliseconds.
 * kimiPlanUsage parses a JSON result into KimiPlanUsage, and its encode writes the same keys back.
 */
package com.belmevo.app.ui.components

import com.belmevo.app.data.remote.QuanemexCloudAPI
import org.json.JSONArray
import org.json.JSONObject

/** Presentation policy for engine usage quotas. */
object EngineUsagePolicy {
    data class KimiPlanUsage(
        val plan: String?,
        val windows: List<QuanemexCloudAPI.EngineUsageWindow>,
        val observedAt: Long?,
    ) {
        /**
         * Null plan, observedAt and resetsAt are left out instead of being written, so
         * kimiPlanUsage reads them back as absent.
         */
        fun encode(): String = JSONObject().apply {
            plan?.let { put("plan", it) }
            observedAt?.let { put("observedAt", it) }
            put("windows", JSONArray(
                windows.map { w ->
                    JSONObject().apply {
                        put("id", w.id)
                        put("usedPercent", w.usedPercent)
                        w.resetsAt?.let { put("resetsAt", it) }
                    }
                },
            ))
        }.toString()
    }

    fun merge(
        previous: QuanemexCloudAPI.EngineUsageResponse?,
        incoming: QuanemexCloudAPI.EngineUsageResponse,
    ): QuanemexCloudAPI.EngineUsageResponse {
        // Do not preserve numeric quotas across different sources.
        val scopeSwitch = incoming.sourceScope?.let { it != previous?.sourceScope } == true
        // A device switch needs both IDs to be non-null and different; a null on either side is
        // never treated as a switch.
        val identitySwitch = incoming.sourceDeviceId?.let { previous?.sourceDeviceId?.let { old -> it != old } == true } == true
        if (scopeSwitch || identitySwitch)
            // After a switch the incoming response is kept even if it has no windows, and it is
            // marked stale only when it carries an error.
            return incoming.copy(stale = incoming.stale || incoming.error != null)
        // A delayed older response must never rewind the displayed quota.
        if (previous?.observedAt != null && incoming.observedAt != null && incoming.observedAt < previous.observedAt)
            return previous
        // Any response without an error that has windows replaces the previous one outright.
        if (incoming.error == null && incoming.windows.isNotEmpty()) return incoming
        // An error or an empty window list keeps the previous numbers, marked stale; with no
        // previous, the incoming response itself is shown as stale.
        val base = previous ?: incoming
        return base.copy(stale = true)
    }

    /**
     * Returns null when the value is missing or not finite, or when resetsAt has already passed.
     * Otherwise the value is clamped, so 104.2 becomes 100.0.
     */
    fun percent(window: QuanemexCloudAPI.EngineUsageWindow, now: Long): Double? {
        val used = window.usedPercent
            ?.takeIf(Double::isFinite)
            ?.takeUnless { window.resetsAt?.let { it * 1_000.0 <= now } == true }
            ?.coerceIn(0.0, 100.0)
        return used
    }

    /**
     * The six-hour cut-off is 21,600,000 ms, so a five_hour window resetting seven hours out is
     * relabelled. Relabelling happens before distinctBy, so a relabelled window that comes first
     * beats a real seven_day window. For Codex, only seven_day windows are left.
     */
    fun visible(
        windows: List<QuanemexCloudAPI.EngineUsageWindow>,
        codex: Boolean,
        now: Long,
    ): List<QuanemexCloudAPI.EngineUsageWindow> =
        windows.map { window ->
            // For Codex, a five-hour window that resets more than six hours
            // from now is treated as the seven-day window.
            if (codex && window.id == "five_hour" &&
                window.resetsAt != null && window.resetsAt * 1_000.0 - now > 6.0 * 3_600_000.0
            ) window.copy(id = "seven_day") else window
        }
            // If duplicate quota IDs are returned, keep the first collected
            // window so one ID is never split across cards.
            .distinctBy { it.id }
            .filterNot { codex && it.id != "seven_day" }
            .sortedBy { windowSortIndex(it.id) }

    /**
     * Unknown IDs sort after all known ones, and sortedBy is stable, so they keep their incoming
     * order.
     */
    fun windowSortIndex(id: String): Int = when (id) {
        "five_hour" -> 0
        "five_hour_spark" -> 1
        "seven_day" -> 2
        "seven_day_spark" -> 3
        "seven_day_opus" -> 4
        "month" -> 5
        else -> 9
    }

    /**
     * The Codex cases are checked first so they take priority over the general seven_day label,
     * and unknown IDs are shown unchanged.
     */
    fun title(id: String, codex: Boolean, zh: Boolean): String = when {
        codex && id == "seven_day" -> if (zh) "通用使用限额" else "Weekly limit"
        codex && id == "seven_day_spark" -> if (zh) "GPT-5.3-Codex-Spark 使用限额" else "GPT-5.3-Codex-Spark"
        codex && id == "five_hour_spark" -> if (zh) "GPT-5.3-Codex-Spark 5 小时" else "GPT-5.3-Codex-Spark (5h)"
        id == "five_hour" -> if (zh) "5 小时窗口" else "Current session (5h)"
        id == "seven_day" -> if (zh) "周限额" else "Weekly limit"
        id == "seven_day_opus" -> if (zh) "周限额 (Opus)" else "Weekly (Opus)"
        id == "month" -> if (zh) "月限额" else "Monthly limit"
        else -> id
    }

    fun detail(
        window: QuanemexCloudAPI.EngineUsageWindow,
        now: Long,
        codex: Boolean,
        zh: Boolean,
        formatReset: (Long, Boolean) -> String,
    ): String {
        // A missing or expired percentage shows a dash and no reset text.
        val used = percent(window, now) ?: return "—"
        val value = if (codex) {
            // Codex rounds the remaining share: 37.6 used gives 38, then "62% left". Other engines
            // truncate the used share: 37.9 gives "37% used".
            val remaining = 100 - Math.rint(used).toInt()
            if (zh) "剩余 ${remaining}%" else "$remaining% left"
        } else {
            "${used.toInt()}% ${if (zh) "已用" else "used"}"
        }
        // Only a reset time that is still in the future is shown.
        return listOf(value, window.resetsAt?.times(1_000.0)?.toLong()?.takeIf { it > now }?.let {
            "${if (zh) "重置 " else "Resets "}${formatReset(it, codex)}"
        }).filterNotNull().joinToString(" · ")
    }

    fun freshness(
        window: QuanemexCloudAPI.EngineUsageWindow,
        stale: Boolean,
        now: Long,
        zh: Boolean,
        formatStamp: (Long) -> String,
    ): String {
        // This is checked before percent, which also returns null for expired windows, so an
        // expired window is told apart from a window with no data.
        if (window.resetsAt?.let { it * 1_000.0 <= now } == true)
            return if (zh) "等待新周期用量" else "Waiting for the new usage period"
        if (percent(window, now) == null)
            return if (zh) "暂未获取用量" else "Usage unavailable"
        // sourceUpdatedAt is compared with now in milliseconds directly. A time in the future is
        // dropped, which leads to "Last known usage".
        val dataAt = window.sourceUpdatedAt
            ?.toLong()
            ?.takeIf { it <= now }
            ?.let(formatStamp)
        return when {
            dataAt != null -> "${if (stale) (if (zh) "暂未更新 · " else "Update unavailable · ") else ""}${if (zh) "数据截至 " else "Data as of "}$dataAt"
            else -> if (zh) "上次已知用量" else "Last known usage"
        }
    }

    /**
     * Returns null when result is null, when windows is missing, or when no valid window is left.
     * A missing or negative observedAt becomes null.
     */
    fun kimiPlanUsage(result: JSONObject?): KimiPlanUsage? {
        result ?: return null
        val windows = result.optJSONArray("windows") ?: return null
        val observedAt = result.optLong("observedAt", -1).takeIf { it >= 0 }
        return KimiPlanUsage(
            plan = result.optString("plan").trim().ifEmpty { null },
            observedAt = observedAt,
            windows = (0 until windows.length()).mapNotNull(windows::optJSONObject)
                .mapNotNull { item ->
                    val id = item.optString("id").takeIf { it in setOf("five_hour", "seven_day", "month") }
                        ?: return@mapNotNull null
                    // A value that is not a number or is outside 0 to 100 drops the window instead
                    // of being clamped, unlike percent.
                    val used = (item.opt("usedPercent") as? Number)?.toDouble()
                        ?.takeIf { it.isFinite() && it in 0.0..100.0 }
                        ?: return@mapNotNull null
                    QuanemexCloudAPI.EngineUsageWindow(
                        id,
                        used,
                        (item.opt("resetsAt") as? Number)?.toDouble(),
                        observedAt?.toDouble(),
                    )
                }
                .distinctBy { it.id }
                .sortedBy { windowSortIndex(it.id) }
                .takeIf { it.isNotEmpty() } ?: return null,
        )
    }

    /**
     * Codex prefers the configured model, other providers prefer the live one.
     * A blank value falls back to the other, and null is returned if both are blank.
     */
    fun connectionModel(codex: Boolean, config: String?, live: String?): String? =
        (if (codex) config?.trim().orEmpty().ifEmpty { live?.trim().orEmpty() } else live?.trim().orEmpty().ifEmpty { config?.trim().orEmpty() })
            .ifEmpty { null }
}
