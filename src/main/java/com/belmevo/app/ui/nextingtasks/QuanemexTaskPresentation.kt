package com.belmevo.app.ui.nextingtasks

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Pure presentation logic for quanemex tasks. No Compose, no I/O: just list grouping/sort,
 * schedule + time labels, and status words, all driven by `resolvedState`,
 * `lastResultStatus` and the host-computed `nextRun*` timestamps.
 */
object QuanemexTaskPresentation {
    val knownStates = setOf("scheduled", "paused", "done", "failed", "missed")

    /** Failed-ish run statuses worth rendering as a failure chip. */
    fun isFailureStatus(status: String?): Boolean =
        setOf("error", "failed", "failure", "timeout").contains(status?.lowercase())

    /** Status chip text. `done` reads "已提醒"/"Reminded" for one-shot `at`, else "已完成"/"Done". */
    fun stateWord(state: String, kind: String, zh: Boolean): String = when (state) {
        "scheduled" -> if (zh) "已安排" else "Scheduled"
        "paused" -> if (zh) "已暂停" else "Paused"
        "failed" -> if (zh) "失败" else "Failed"
        "missed" -> if (zh) "已错过" else "Missed"
        "cancelled" -> if (zh) "已取消" else "Canceled"
        "done" -> if (kind == "at") (if (zh) "已提醒" else "Reminded") else (if (zh) "已完成" else "Done")
        else -> if (zh) "已安排" else "Scheduled"
    }

    /** First-line "Last: …" word. `null` → hide the line. */
    fun lastResultWord(status: String?, zh: Boolean): String? {
        // An empty status hides the line just as null does.
        val s = status?.takeIf { it.isNotEmpty() } ?: return null
        return when (s.lowercase()) {
            "success", "completed", "delivered", "ok" -> if (zh) "成功" else "Succeeded"
            "missed" -> if (zh) "已错过" else "Missed"
            "silent", "skipped" -> if (zh) "无新内容" else "Nothing new"
            else -> if (isFailureStatus(s)) (if (zh) "失败" else "Failed") else s
        }
    }

    data class Groups(val upcoming: List<QuanemexTask>, val other: List<QuanemexTask>)

    /**
     * 即将 = `scheduled` only, soonest parsed `nextRunAt` first (unparseable last, then by
     * name). 其他 = everything else, most-recent `lastRunAt` first.
     */
    fun groups(tasks: List<QuanemexTask>): Groups {
        val upcoming = tasks.filter { it.resolvedState == "scheduled" }.sortedWith { a, b ->
            val da = date(a.nextRunAt); val db = date(b.nextRunAt)
            when {
                da != null && db != null -> da.compareTo(db)
                // A parseable nextRunAt sorts ahead of an unparseable one; two unparseable tasks
                // fall back to name order.
                da != null -> -1
                db != null -> 1
                else -> a.name.compareTo(b.name)
            }
        }
        /**
         * Unknown states land here too, since only exactly "scheduled" counts as upcoming.
         */
        val other = tasks.filter { it.resolvedState != "scheduled" }
            .sortedByDescending { date(it.lastRunAt) ?: Instant.MIN }
        return Groups(upcoming, other)
    }

    /**
     * The single scan time shown big on a 即将 row: host-formatted `nextRunLocal` first, then
     * `lastRunAt` or a one-shot `at` value in `task.schedule.tz`, else "--:--".
     */
    fun timeText(task: QuanemexTask): String {
        // The host-formatted local string already holds the right wall clock, so no zone
        // conversion is applied to it.
        task.nextRunLocal?.let { hourMinute(it)?.let { hm -> return hm } }
        val tz = timeZone(task)
        date(task.lastRunAt)?.let { return format(it, "HH:mm", tz) }
        if (task.schedule.kind == "at") {
            date(task.schedule.value)?.let { return format(it, "HH:mm", tz) }
        }
        return "--:--"
    }

    /** Human schedule label for a row; falls back to server `scheduleText`, then the raw `schedule.value`. */
    fun scheduleLabel(task: QuanemexTask, zh: Boolean, now: Instant = Instant.now()): String {
        val tz = timeZone(task)
        return when (task.schedule.kind) {
            "every" -> everyLabel(task.schedule.value, zh) ?: fallback(task)
            "cron" -> cronLabel(task.schedule.value, zh) ?: fallback(task)
            "at" -> {
                val once = if (zh) "仅一次" else "Once"
                val day = localDay(task.nextRunLocal) ?: date(task.schedule.value)?.let { format(it, "yyyy-MM-dd", tz) }
                    ?: return once
                val today = format(now, "yyyy-MM-dd", tz)
                // Tomorrow is computed in tz, and both dates use Locale.US digits, so they compare
                // equal to the host's yyyy-MM-dd strings.
                val tomorrow = now.atZone(tz).plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.US))
                when (day) {
                    today -> "${if (zh) "今天" else "Today"} · $once"
                    tomorrow -> "${if (zh) "明天" else "Tomorrow"} · $once"
                    else -> {
                        val parts = day.split("-").mapNotNull { it.toIntOrNull() }
                        if (parts.size == 3) {
                            if (zh) "${parts[1]}月${parts[2]}日 · $once"
                            else "${EN_MONTHS[(parts[1] - 1).coerceIn(0, 11)]} ${parts[2]} · $once"
                        } else once
                    }
                }
            }
            else -> fallback(task)
        }
    }

    private fun fallback(task: QuanemexTask): String =
        task.scheduleText?.takeIf { it.isNotEmpty() } ?: task.schedule.value

    /** "1h" → "Hourly"/"每小时", "3h" → "Every 3 h"; "30m" → "每 30 分钟". `null` when unparseable. */
    fun everyLabel(value: String, zh: Boolean): String? {
        // "every 3h" and "3H" both reduce to "3h"; "90m" stays "Every 90 min" and is never
        // converted to hours.
        val token = value.lowercase().replace("every", "").trim()
        if (token.endsWith("h")) {
            val n = token.dropLast(1).toIntOrNull()
            if (n != null) return if (zh) (if (n == 1) "每小时" else "每 $n 小时") else (if (n == 1) "Hourly" else "Every $n h")
        }
        if (token.endsWith("m")) {
            val n = token.dropLast(1).toIntOrNull()
            if (n != null) return if (zh) "每 $n 分钟" else "Every $n min"
        }
        return null
    }

    /** Cron → friendly string for simple minute/hour/weekday patterns; `null` otherwise (server text). */
    fun cronLabel(value: String, zh: Boolean): String? {
        val p = value.split(' ', '\t').filter { it.isNotEmpty() }
        // Only patterns with day-of-month and month both "*" are simplified; anything else returns
        // null so the caller shows server text.
        if (p.size != 5 || p[2] != "*" || p[3] != "*") return null
        if (p[0].toIntOrNull() == null) return null // minute
        val hour = p[1]; val dow = p[4]
        if (hour == "*") {
            if (dow == "*") return if (zh) "每小时" else "Hourly"
            return null
        }
        if (hour.startsWith("*/") && dow == "*") {
            hour.drop(2).toIntOrNull()?.let { return if (zh) "每 $it 小时" else "Every $it h" }
        }
        // Ranges or lists in the hour field, such as "9-17", are not simplified.
        if (hour.toIntOrNull() == null) return null
        when (dow) {
            "*" -> return if (zh) "每天" else "Daily"
            "1-5", "mon-fri", "MON-FRI" -> return if (zh) "工作日" else "Weekdays"
            "0,6", "6,0", "sat,sun", "SAT,SUN", "6,7" -> return if (zh) "周末" else "Weekends"
        }
        val days = dow.split(",").map { it.toIntOrNull() }
        // The range 0..7 matches the eight-entry name lists, where both 0 and 7 index Sunday;
        // "1,3" gives "Every Mon, Wed".
        if (days.isNotEmpty() && days.all { it != null && it in 0..7 }) {
            // Both 0 and 7 are Sunday.
            val zhNames = listOf("日", "一", "二", "三", "四", "五", "六", "日")
            val enNames = listOf("Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
            // The all() check above has already ruled out nulls, so this forced unwrap cannot
            // throw.
            val nums = days.map { it!! }
            return if (zh) "每周" + nums.joinToString("、") { zhNames[it] } else "Every " + nums.joinToString(", ") { enNames[it] }
        }
        return null
    }

    /** "...T15:30..." → "15:30" (host-local wall clock, no zone math). `null` if unparseable. */
    fun hourMinute(local: String): String? {
        val t = local.indexOf('T'); if (t < 0) return null
        // From "…T15:30:00+08:00" this keeps "15:30"; shorter or colon-free tails return null.
        val time = local.substring(t + 1).take(5)
        return if (time.length == 5 && time.contains(':')) time else null
    }

    /** Host "YYYY-MM-DD" date portion of a zone-aware local string (`nextRunLocal`), or null. */
    fun localDay(local: String?): String? {
        local ?: return null
        val t = local.indexOf('T'); if (t < 0) return null
        val day = local.substring(0, t)
        // Requiring ten characters rejects anything not shaped like yyyy-MM-dd.
        return if (day.length == 10) day else null
    }

    /** "M月d日 HH:mm" / "MMM d, HH:mm": host-local string first, else the ISO instant in `tz`. */
    fun fullText(local: String?, iso: String?, tz: ZoneId, zh: Boolean): String? {
        val day = localDay(local); val hm = local?.let(::hourMinute)
        if (day != null && hm != null) {
            val parts = day.split("-").mapNotNull { it.toIntOrNull() }
            if (parts.size == 3) {
                return if (zh) "${parts[1]}月${parts[2]}日 $hm" else "${EN_MONTHS[(parts[1] - 1).coerceIn(0, 11)]} ${parts[2]}, $hm"
            }
        }
        val d = date(iso) ?: return null
        return format(d, if (zh) "M月d日 HH:mm" else "MMM d, HH:mm", tz)
    }

    fun timeZone(task: QuanemexTask): ZoneId =
        task.schedule.tz?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    fun date(iso: String?): Instant? = iso?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    fun format(instant: Instant, pattern: String, tz: ZoneId): String =
        DateTimeFormatter.ofPattern(pattern, Locale.US).withZone(tz).format(instant)

    private val EN_MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
}
