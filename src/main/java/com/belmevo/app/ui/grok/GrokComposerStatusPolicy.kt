package com.belmevo.app.ui.grok

import java.text.DateFormat
import java.util.Date
import kotlin.math.roundToInt

/**
 * Android-agnostic Grok composer status text. Usage is deliberately low-noise:
 * a line appears only once official usage has crossed the 90% threshold.
 */
object GrokComposerStatusPolicy {
    const val warnRemainingPercent = 10

    val permissionModes: List<String> = listOf("always-approve", "auto", "ask")

    const val SWITCHED_MODE_HOLD_MS = 15_000L

    fun modelLabel(model: String?, effort: String?): String? {
        val raw = model?.trim().orEmpty()
        if (raw.isEmpty()) return null
        // Strip the "-build" suffix, whose six characters are what dropLast(6) removes. For
        // example, "grok-4.3-build" with effort "high" becomes "Grok 4.3 (high)".
        val body = if (raw.endsWith("-build", ignoreCase = true)) raw.dropLast(6) else raw
        // Capitalize only parts that start with a letter; the rest stay untouched.
        val label =
            body.split("-").joinToString(" ") { part ->
                val first = part.firstOrNull()
                if (first != null && first.isLetter()) {
                    part.replaceFirstChar { it.uppercase() }
                } else {
                    part
                }
            }
        return effort?.takeIf { it.isNotEmpty() }?.let { "$label ($it)" } ?: label
    }

    /**
     * Only "acceptEdits" is rewritten to "ask". Every other value, including null, passes through
     * unchanged.
     */
    fun normalizedPermission(mode: String?): String? = if (mode == "acceptEdits") "ask" else mode

    /**
     * Pick the reported approval mode. A non-draft switch younger than
     * [SWITCHED_MODE_HOLD_MS] wins over whatever is reported; after that the
     * reported mode is used, falling back to the switched mode when none is
     * reported.
     */
    fun sessionPermission(
        isDraft: Boolean,
        draftMode: String?,
        reportedMode: String?,
        switched: Pair<String, Long>?,
        nowMs: Long,
    ): String? {
        if (isDraft) return normalizedPermission(draftMode)
        // The switch time is in switched.second. With a switch at 1000 ms, a call at 15999 ms
        // still returns the switched mode, but one at 16000 ms falls through to the reported mode.
        if (switched != null && nowMs - switched.second < SWITCHED_MODE_HOLD_MS) {
            // Inside the hold the switched mode is answered regardless of the report.
            return switched.first
        }
        // Once the hold has passed, the reported mode wins. The switched mode is used only when
        // nothing is reported.
        return normalizedPermission(reportedMode) ?: switched?.first
    }

    /**
     * User-facing reason a permission-mode switch did NOT take effect, keyed off
     * the bridge's HTTP status.
     */
    fun permissionSwitchFailure(status: Int?, zh: Boolean): String =
        when (status) {
            504 ->
                if (zh) {
                    "Mac 上的 Quanemex 需要更新后才能切换权限"
                } else {
                    "Update Quanemex on your Mac to switch permissions"
                }
            503 ->
                if (zh) {
                    "Mac 不在线，权限没有切换"
                } else {
                    "Mac is offline — permission not changed"
                }
            else ->
                if (zh) {
                    "权限没有切换，请重试"
                } else {
                    "Permission not changed — try again"
                }
        }

    fun permissionLabel(mode: String?): String? {
        val v = normalizedPermission(mode) ?: return null
        // Modes outside permissionModes are hidden instead of shown raw.
        return if (v in permissionModes) v else null
    }

    /**
     * The id of the row with the greatest kind, ignoring rows without an id;
     * null when no row has one.
     */
    fun fallbackModel(
        rows: List<Pair<String?, String?>>,
    ): String? {
        val normalized =
            rows
                .map { (id, kind) -> id?.trim().orEmpty() to kind.orEmpty() }
                .filter { it.first.isNotEmpty() }

        // Kinds compare as strings, and a null kind becomes "", so it ranks lowest. On a tie, the
        // first row is kept.
        return normalized.maxByOrNull { (_, kind) -> kind }?.first
    }

    /**
     * The new-chat picker catalog: the stored and fallback models followed by
     * the session models, trimmed, without blanks or duplicates.
     */
    fun draftCatalog(
        sessionModels: List<String>,
        stored: String?,
        fallback: String?,
    ): List<String> =
        buildSet {
            // buildSet keeps insertion order, so the stored model comes first, then the fallback,
            // then the session models. A repeated id stays at its first position.
            for (candidate in listOf(stored, fallback) + sessionModels) {
                candidate?.trim()?.takeIf { it.isNotEmpty() }?.let(::add)
            }
        }.toList()

    /**
     * The remembered new-chat model if the user made one, else [fallback],
     * else null.
     */
    fun draftSelectedId(
        stored: String?,
        fallback: String?,
    ): String? = stored?.trim().takeIf { !it.isNullOrEmpty() }
        ?: fallback?.trim().takeIf { !it.isNullOrEmpty() }

    /** Compact model label for the new-chat model card ("Grok 4.3"); "—" when unknown. */
    fun cardLabel(modelId: String?): String = modelLabel(modelId, null) ?: "—"

    /**
     * The bound is inclusive: 10% remaining shows the usage part, 11% does not, and null never
     * does.
     */
    fun shouldShowUsage(remainingPercent: Int?): Boolean = remainingPercent != null && remainingPercent <= warnRemainingPercent
    data class ConnectionCard(
        val title: String,
        val detail: String,
        val usedPercent: Double,
    )

    data class OfficialWindow(
        val id: UsageWindow,
        val usedPercent: Double,
        val remainingPercent: Int,
        val resetsAtMs: Long?,
    )

    fun windowFromId(id: String?): UsageWindow? =
        when (id) {
            "weekly" -> UsageWindow.WEEKLY
            "monthly" -> UsageWindow.MONTHLY
            "credits" -> UsageWindow.CREDITS
            else -> null
        }

    fun officialWindow(
        id: String?,
        usedPercent: Double?,
        remainingPercent: Double?,
        resetsAtSec: Double?,
    ): OfficialWindow? {
        // A missing, NaN or infinite usage value yields no window at all.
        val used = usedPercent?.takeIf { it.isFinite() } ?: return null
        val usedClamped = used.coerceIn(0.0, 100.0)
        // Prefer the reported remaining value. Without one, derive it from usage, so 92.4% used
        // gives 100 - 92 = 8.
        val remaining =
            (remainingPercent?.takeIf { it.isFinite() }?.roundToInt())
                ?: (100 - usedClamped.roundToInt())
        return OfficialWindow(
            id = windowFromId(id) ?: UsageWindow.WEEKLY,
            usedPercent = usedClamped,
            remainingPercent = remaining.coerceIn(0, 100),
            resetsAtMs = resetsAtSec?.takeIf { it.isFinite() }?.let { (it * 1_000.0).toLong() },
        )
    }

    fun connectionTitle(window: UsageWindow, zh: Boolean): String =
        when (window) {
            UsageWindow.WEEKLY -> if (zh) "每周 SuperGrok" else "Weekly SuperGrok"
            UsageWindow.MONTHLY -> if (zh) "每月限额" else "Monthly limit"
            UsageWindow.CREDITS -> if (zh) "额外使用积分" else "Credits"
        }

    fun connectionDetail(usedPercent: Double, resetsAtMs: Long?, nowMs: Long, zh: Boolean): String {
        val used = "${usedPercent.roundToInt()}% " + if (zh) "已使用" else "used"
        // A reset that is missing or already past shows only the used percentage.
        if (resetsAtMs == null || resetsAtMs <= nowMs) return used
        val resets = if (zh) "重置 " else "Resets "
        // Formats in the device's default locale and time zone.
        val when_ = DateFormat.getDateTimeInstance(
            DateFormat.MEDIUM,
            DateFormat.SHORT,
        ).format(Date(resetsAtMs))
        return "$used · $resets$when_"
    }

    fun connectionCard(window: OfficialWindow?, nowMs: Long, zh: Boolean): ConnectionCard? =
        window?.let {
            ConnectionCard(
                title = connectionTitle(it.id, zh),
                detail = connectionDetail(it.usedPercent, it.resetsAtMs, nowMs, zh),
                usedPercent = it.usedPercent,
            )
        }

    fun usageLabel(remainingPercent: Int, window: UsageWindow): String {
        val prefix =
            when (window) {
                UsageWindow.WEEKLY -> "Weekly limit left"
                UsageWindow.MONTHLY -> "Monthly limit left"
                UsageWindow.CREDITS -> "Credits left"
            }
        return "$prefix: $remainingPercent%"
    }
    data class Line(
        val text: String?,
        val showsUsageWarning: Boolean,
    )

    fun line(
        model: String?,
        effort: String?,
        permissionMode: String?,
        remainingPercent: Int?,
        usageWindow: UsageWindow?,
    ): Line {
        val parts = mutableListOf<String>()
        val warn = shouldShowUsage(remainingPercent)
        /**
         * The usage part goes first so the warning leads the line. When no window is given, it is
         * labelled as weekly.
         */
        if (warn && remainingPercent != null) parts += usageLabel(remainingPercent, usageWindow ?: UsageWindow.WEEKLY)
        modelLabel(model, effort)?.let { parts += it }
        permissionLabel(permissionMode)?.let { parts += it }
        /**
         * text is null when there are no parts, while showsUsageWarning still reports the
         * threshold on its own.
         */
        return Line(parts.takeIf { it.isNotEmpty() }?.joinToString(" · "), warn)
    }

    /**
     * The line is shown only while the keyboard is visible.
     */
    fun visibleText(keyboardVisible: Boolean, line: Line): String? = if (keyboardVisible) line.text else null

    enum class UsageWindow { WEEKLY, MONTHLY, CREDITS }
}
