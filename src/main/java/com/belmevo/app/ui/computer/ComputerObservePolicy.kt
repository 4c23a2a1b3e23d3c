/*
 * Turns a remote computer's observation snapshot into display text: a header chosen by connection
 * status, one row per agent, a verdict line, load bars and a presence line. Each text comes out in
 * Chinese or English according to the zh flag. Every method depends only on its arguments,
 * including a caller-supplied nowMs in epoch milliseconds. Timestamps on the observation are
 * measured against nowMs through secondsSince and phrased by age. Nothing is stored between calls,
 * so the methods can be called in any order.
 */
package com.belmevo.app.ui.computer

import com.belmevo.app.ui.activity.AgentActivityPresentation
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.min

/**  The decisions used by the linked remote computer observation surface. */
object ComputerObservePolicy {
    /** How the header reads. */
    data class Header(
        val title: String,
        val status: String,
        val tone: String,
        val detail: String?,
        val note: String?,
        val body: String?,
        val offersRetry: Boolean,
        val offersRefresh: Boolean,
    )

    /**
     * The tone is one of "working", "waiting", "idle" or "unknown" as set below; pill is null only
     * for agent rows whose state is not recognised.
     */
    data class Row(val name: String, val line: String, val pill: String?, val tone: String)
    /**
     * The CPU and disk fractions are clamped to 0..1 and memory is capped at 1; uptime always has
     * fraction 0 and is never hot.
     */
    data class Bar(val label: String, val value: String, val fraction: Double, val hot: Boolean)

    /** Older than this, we still show the data but mark it as old. */
    const val STALE_AFTER_SECONDS: Double = 60.0

    // ── header ───────────────────────────────────────────────────────────

    fun isStale(o: ComputerObservation, nowMs: Double): Boolean {
        // Only "ok" observations can be stale; the other statuses already explain themselves in
        // their headers.
        if (o.status != "ok") return false
        // Without a capture time an observation is never considered stale.
        val at = o.observedAt ?: return false
        // The comparison is strict, so data exactly 60 seconds old still counts as fresh.
        return secondsSince(at, nowMs) > STALE_AFTER_SECONDS
    }

    /** Turn any "how long ago" number into a relative-time phrase. */
    fun age(seconds: Double, zh: Boolean): String {
        // Negative ages from future timestamps clamp to 0. Rounding is half away from zero, so
        // 59.5 becomes 60 and reads "1 min ago".
        val s = maxOf(0, rounded(seconds))
        return when {
            s < 60 -> if (zh) "$s 秒前" else "${s}s ago"
            // Integer division floors, so 3599 seconds reads "59 min ago".
            s < 3600 -> if (zh) "${s / 60} 分钟前" else "${s / 60} min ago"
            // Hours run up to 47 (172799 seconds reads "47 h ago"), so the day phrase starts at "2
            // days ago".
            s < 172800 -> if (zh) "${s / 3600} 小时前" else "${s / 3600} h ago"
            else -> if (zh) "${s / 86400} 天前" else "${s / 86400} days ago"
        }
    }

    fun header(o: ComputerObservation, nowMs: Double, zh: Boolean): Header {
        val name = o.name
        // This phrase is shown only by the offline header; null when the last online time is
        // unknown.
        val seen = o.lastSeenAt?.let { (if (zh) "最近在线 " else "Last online ") + age(secondsSince(it, nowMs), zh) }

        // The status string chooses the wording and tone, and whether retry (unknown status only)
        // or refresh (stale ok status only) is offered.
        return when (o.status) {
            "unknown" -> Header(
                name, if (zh) "状态未知" else "Status unknown", "attention",
                null, null,
                if (zh) "暂时无法确认 $name 的状态。可能是网络波动，也可能它刚睡眠。"
                else "Can't confirm $name's status right now. The network may be unstable, or it may have just gone to sleep.",
                true, false,
            )

            "offline" -> Header(
                name, if (zh) "离线" else "Offline", "offline",
                seen, null,
                if (zh) "$name 现在不在线，看不到它的 Agent 在做什么。" else "$name is offline, so its agents can't be seen.",
                false, false,
            )

            "disabled" -> Header(
                name, if (zh) "在线" else "Online", "online",
                null, null,
                if (zh) "$name 关闭了电脑互通，现在看不到它的 Agent。在 $name 上打开「全部设备 › 此 Mac › 电脑互通」。"
                else "$name has turned off Computer Link, so its agents can't be seen. Turn it on from All Devices › This Mac › Computer Link on $name.",
                false, false,
            )

            "ok" -> {
                // A missing capture time counts as 0 seconds, giving "Captured 0s ago".
                val sinceSeen = o.observedAt?.let { secondsSince(it, nowMs) } ?: 0.0
                // When stale is true, observedAt is present, so sinceSeen is a real age here.
                val stale = isStale(o, nowMs)
                val status = when {
                    stale -> if (zh) "在线 · 数据较旧" else "Online · Old data"
                    else -> if (zh) "在线" else "Online"
                }
                // The note appears only for stale data, repeating the capture age inside a
                // sentence.
                val note = if (stale) {
                    if (zh) "这是 ${age(sinceSeen, true)}的样子，现在可能已经变了。"
                    else "This is how it looked ${age(sinceSeen, false)}; it may have changed."
                } else null
                // The detail line always carries the capture age, and offersRefresh follows
                // staleness.
                Header(
                    name, status, "online",
                    (if (zh) "采集于 " else "Captured ") + age(sinceSeen, zh),
                    note, null, false, stale,
                )
            }

            // Any other status means the remote version can't take part.
            else -> Header(
                name, if (zh) "需更新" else "Update needed", "attention",
                null, null,
                if (zh) "$name 的 Quanemex 版本不支持电脑互通，请先在那台电脑上更新。"
                else "$name's Quanemex version doesn't support Computer Link. Update Quanemex on that computer first.",
                false, false,
            )
        }
    }

    // ── agent rows ───────────────────────────────────────────────────────

    /** Display names for the observed engines. */
    val engineNames: Map<String, String> = mapOf(
        "claude" to "Claude Code",
        "codex" to "Codex",
        "cursor" to "Cursor",
        "grok" to "Grok Build",
        "opencode" to "OpenCode",
    )

    /**
     * Rows whose kind is "quanemex" use their own wording; every other row is described by its
     * engine.
     */
    fun row(r: ComputerAgentRow, nowMs: Double, zh: Boolean): Row {
        if (r.kind == "quanemex") return quanemexRow(r, nowMs, zh)

        // An engine missing from the table is shown as its raw id, and a null engine gives an
        // empty name.
        val name = engineNames[r.engine ?: ""] ?: (r.engine ?: "")
        // Joins project and title, skipping missing or empty parts; for example "app" and "Fix
        // login" give "app · Fix login".
        val task = listOfNotNull(r.project, r.title).filter { it.isNotEmpty() }.joinToString(" · ")
        val time = r.lastActiveAt?.let { (if (zh) "最近活跃 " else "Active ") + age(secondsSince(it, nowMs), zh) }
        // This default line adds the activity time, for example "app · Fix login · Active 5 min
        // ago".
        var line = listOf(task, time ?: "").filter { it.isNotEmpty() }.joinToString(" · ")

        return when (r.state) {
            "working" -> {
                // A working row shows only the task, and falls back to the activity time when
                // there is no task.
                line = if (task.isEmpty()) (time ?: "") else task
                Row(name, line, if (zh) "工作中" else "Working", "working")
            }
            "idle" -> Row(name, line, if (zh) "空闲" else "Idle", "idle")
            else -> Row(name, line, null, "unknown")
        }
    }

    private fun quanemexRow(r: ComputerAgentRow, nowMs: Double, zh: Boolean): Row {
        val noun = "Agent"
        // An empty title is treated the same as a missing one.
        val title = r.title?.takeIf { it.isNotEmpty() } ?: (if (zh) "未命名会话" else "Untitled session")
        val line: String

        // Running and the two waiting states return early; any other state falls through to the
        // idle row below.
        when (r.state) {
            "running" -> {
                val parts = mutableListOf(title)
                val done = r.planDone
                val total = r.planTotal
                // The plan appears only when both counts are known, for example "Plan 3/7".
                if (done != null && total != null) {
                    parts += (if (zh) "计划 " else "Plan ") + "$done/$total"
                }
                r.step?.let { parts += (if (zh) "正在：" else "Now: ") + AgentActivityPresentation.toolTitle(it, zh) }
                return Row("Quanemex $noun", parts.joinToString(" · "), if (zh) "工作中" else "Working", "working")
            }
            "waiting_approval" -> {
                // Without a tool name the line ends with the waiting label alone.
                val what = r.waitingToolName?.let { AgentActivityPresentation.toolTitle(it, zh) } ?: ""
                line = title + (if (zh) " · 等待批准 " else " · Waiting for approval: ") + what
                return Row("Quanemex $noun", line, if (zh) "等待批准" else "Needs approval", "waiting")
            }
            "waiting_question" -> {
                val q = r.waitingText ?: ""
                line = title + if (zh) " · 等你回答：「$q」" else " · Waiting for you: “$q”"
                return Row("Quanemex $noun", line, if (zh) "等待回答" else "Needs answer", "waiting")
            }
        }
        // Idle rows append the bare age of the last update, with no "Active" prefix.
        val suffix = r.updatedAt?.let { " · " + age(secondsSince(it, nowMs), zh) } ?: ""
        return Row("Quanemex $noun", title + suffix, if (zh) "空闲" else "Idle", "idle")
    }

    // ── machine strip ────────────────────────────────────────────────────

    fun verdictText(m: ComputerMachine, zh: Boolean): String {
        // The lookup tables are rebuilt on each call so that they carry the requested language.
        val level = mapOf(
            "idle" to (if (zh) "空闲" else "Idle"),
            "light" to (if (zh) "不忙" else "Light load"),
            "busy" to (if (zh) "有点忙" else "A bit busy"),
            "very_busy" to (if (zh) "很忙" else "Very busy"),
        )
        val activity = mapOf(
            "compiling" to (if (zh) "在编译代码" else "Compiling"),
            "xcode_build" to (if (zh) "在编译 Xcode 工程" else "Building an Xcode project"),
            "video" to (if (zh) "在处理视频" else "Processing video"),
            "node" to (if (zh) "在跑 Node 任务" else "Running Node"),
            "docker" to (if (zh) "Docker 在运行" else "Docker is running"),
            "virtual_machine" to (if (zh) "虚拟机在运行" else "A virtual machine is running"),
            "browser" to (if (zh) "浏览器占用高" else "Browser is heavy"),
        )
        val pressure = mapOf(
            "memory" to (if (zh) "内存紧张" else "Memory is tight"),
            "disk" to (if (zh) "磁盘快满" else "Disk almost full"),
        )
        // A level missing from the table is shown as its raw value.
        var text = level[m.level] ?: m.level
        // An activity phrase takes precedence; pressure is appended only when the activity is null
        // or not in the table.
        activity[m.activity ?: ""]?.let { text += " · $it" }
            ?: run { pressure[m.pressure ?: ""]?.let { text += " · $it" } }
        return text
    }

    fun bars(m: ComputerMachine, zh: Boolean): List<Bar> {
        // Both values truncate. Uptime shows days once at least one day has passed, so 90000 s
        // reads "1 d" and 7200 s reads "2 h".
        val days = (m.uptimeSeconds / 86400).toInt()
        val hours = (m.uptimeSeconds / 3600).toInt()
        val uptime = if (days >= 1) "$days${if (zh) " 天" else " d"}"
                     else "$hours${if (zh) " 小时" else " h"}"
        // CPU is hot from 70%. Memory and disk are hot only when pressure names them. The disk
        // fraction is the used share, 1 − free/total, and it falls back to 0 when either figure is
        // missing or the total is zero.
        return listOf(
            Bar("CPU", "${rounded(m.cpuPercent)}%", (m.cpuPercent / 100.0).coerceIn(0.0, 1.0), m.cpuPercent >= 70),
            Bar(if (zh) "内存" else "Memory",
                "${gigabytes(m.memoryUsed)} / ${gigabytes(m.memoryTotal)} GB",
                if (m.memoryTotal > 0) min(1.0, m.memoryUsed / m.memoryTotal) else 0.0,
                m.pressure == "memory"),
            Bar(if (zh) "磁盘剩余" else "Disk free",
                if (m.diskFree != null && m.diskTotal != null) "${gigabytes(m.diskFree)} GB" else "—",
                if (m.diskFree != null && m.diskTotal != null && m.diskTotal > 0)
                    (1.0 - m.diskFree / m.diskTotal).coerceIn(0.0, 1.0) else 0.0,
                m.pressure == "disk"),
            Bar(if (zh) "已开机" else "Uptime", uptime, 0.0, false),
        )
    }

    /** One quiet line of presence: what's in front, and whether anyone is at the keyboard. */
    fun presenceLine(m: ComputerMachine, zh: Boolean): String? {
        val parts = mutableListOf<String>()
        // An empty app name is skipped like a missing one.
        m.frontmostApp?.takeIf { it.isNotEmpty() }?.let {
            parts += (if (zh) "前台应用 " else "Frontmost app ") + it
        }
        // Idle time under a minute adds nothing. Minutes truncate and switch to whole hours at
        // 120, so 7500 s becomes 125 min and reads "2 h".
        m.idleSeconds?.let { idle ->
            if (idle >= 60) {
                val minutes = (idle / 60).toInt()
                parts += if (minutes < 120) (if (zh) "无人操作 $minutes 分钟" else "No input for $minutes min")
                         else (if (zh) "无人操作 ${minutes / 60} 小时" else "No input for ${minutes / 60} h")
            }
        }
        // Returns null rather than an empty string when there is nothing to show.
        return if (parts.isEmpty()) null else parts.joinToString(" · ")
    }

    // ── helpers ──────────────────────────────────────────────────────────

    private fun gigabytes(bytes: Double): String {
        // Uses binary gigabytes of 1024³ bytes. For example 15.97 lies within 0.05 of 16 and
        // prints "16", while 15.5 prints "15.5".
        val gb = bytes / 1_073_741_824.0
        // Whole numbers from 100 GB up or when within 0.05 of a whole number;
        // otherwise one decimal.
        return if (gb >= 100 || abs(gb - floor(0.5 + gb)) < 0.05) rounded(gb).toString()
               else String.format(Locale.ROOT, "%.1f", gb)
    }

    /**
     * Below one binary gigabyte the size is shown in mebibytes, so 536870912 bytes reads "512 MB".
     */
    fun memoryText(bytes: Double): String =
        if (bytes >= 1_073_741_824) "${gigabytes(bytes)} GB" else "${rounded(bytes / 1_048_576)} MB"

    /** Round half away from zero. */
    private fun rounded(x: Double): Int = if (x >= 0) floor(x + 0.5).toInt() else -floor(-x + 0.5).toInt()

    /**
     * Positive when the timestamp lies in the past; both arguments are in milliseconds.
     */
    private fun secondsSince(ms: Double, nowMs: Double): Double = (nowMs - ms) / 1000.0
}
