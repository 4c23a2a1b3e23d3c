/*
 * Drives the activity list's state changes and the text shown for each entry. Reload, failure,
 * cancel and page-load steps each return a new ComputerLinkActivityUi. Reloads and later pages
 * both pass through merge, so VERBS decides which items are kept as well as the verb in sentence.
 */
package com.belmevo.app.ui.settings

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.max

object ComputerLinkActivityPolicy {
    const val PAGE_SIZE = 50

    /**
     * Each kind maps to a (Chinese, English) verb pair; first is used when zh is true.
     */
    private val VERBS = mapOf(
        "exec" to ("运行命令" to "ran commands"),
        "file" to ("读写文件" to "read and wrote files"),
        "screen" to ("操作屏幕" to "used the screen"),
        "delegate" to ("执行委派任务" to "ran a delegated task"),
        "network" to ("建立连接" to "connected"),
    )

    /**
     * With nothing shown yet, the state resets to a fresh default. Otherwise the items stay
     * visible and refreshing is set. retrying is set only if the last refresh failed and either
     * this call is a retry or a retry was already running.
     */
    fun reloading(ui: ComputerLinkActivityUi, retry: Boolean = false): ComputerLinkActivityUi =
        if (ui.items.isEmpty()) ComputerLinkActivityUi()
        else ui.copy(
            ui.phase,
            ui.items,
            ui.nextBefore,
            refreshing = true,
            refreshFailed = ui.refreshFailed,
            retrying = ui.refreshFailed && (retry || ui.retrying),
            loadingMore = false,
            false,
        )

    fun reloaded(page: ComputerLinkActivityPage): ComputerLinkActivityUi =
        ComputerLinkActivityUi(
            items = merge(emptyList(), page.items),
            nextBefore = page.nextBefore,
            phase = ComputerLinkActivityUi.Phase.Loaded,
        )

    /**
     * A failed first load moves to the Failed phase, while a failed refresh keeps the items and
     * sets refreshFailed.
     */
    fun reloadFailed(ui: ComputerLinkActivityUi): ComputerLinkActivityUi =
        if (ui.items.isEmpty()) ui.copy(phase = ComputerLinkActivityUi.Phase.Failed, refreshing = false, refreshFailed = false)
        else ui.copy(refreshing = false, refreshFailed = true, retrying = false)

    fun cancelled(ui: ComputerLinkActivityUi): ComputerLinkActivityUi =
        ui.copy(refreshing = false, retrying = false, loadingMore = false)

    fun pageLoaded(
        ui: ComputerLinkActivityUi,
        before: Long,
        page: ComputerLinkActivityPage,
    ): ComputerLinkActivityUi {
        // The cursor is kept only if it moves strictly below the requested before; for example,
        // before 1000 with nextBefore 1000 clears it to null.
        val next = page.nextBefore?.takeIf { it < before }
        return ui.copy(items = merge(ui.items, page.items), nextBefore = next, loadingMore = false)
    }

    fun sentence(item: ComputerLinkActivityItem, zh: Boolean): String {
        // Unknown kinds give an empty sentence.
        val verb = VERBS[item.kind]
            ?.let { if (zh) it.first else it.second }
            ?: return ""
        val agent = ComputerLinkInitiator.name(item.initiator, zh)
        val via = deviceName(item.source, zh)
        val target = deviceName(item.target, zh)
        return if (zh) {
            "$agent 通过 $via 在 $target 上$verb"
        } else {
            "$agent on $via $verb on $target"
        }
    }

    fun subline(
        item: ComputerLinkActivityItem,
        nowMs: Long,
        zh: Boolean,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val time = timeLabel(item.startedAt, nowMs, zh, zone)
        if (item.state == "active") {
            val active = if (zh) "进行中" else "In progress"
            return "$time · $active"
        }
        val end = item.endedAt ?: return time
        return "$time · ${duration(end - item.startedAt, zh)}"
    }

    fun timeLabel(ms: Long, nowMs: Long, zh: Boolean, zone: ZoneId): String {
        val instant = Instant.ofEpochMilli(ms).atZone(zone)
        val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
        val time = instant.format(DateTimeFormatter.ofPattern("HH:mm", Locale.US))
        // Dates are compared in the given zone; anything not today or yesterday, future dates
        // included, uses the month-day pattern.
        return when (instant.toLocalDate()) {
            today -> "${if (zh) "今天" else "Today"} $time"
            today.minusDays(1) -> "${if (zh) "昨天" else "Yesterday"} $time"
            else -> {
                val pattern = if (zh) "M'月'd'日'" else "MMM d"
                "${instant.format(DateTimeFormatter.ofPattern(pattern, Locale.US))} $time"
            }
        }
    }

    fun duration(ms: Long, zh: Boolean): String {
        // Negative spans clamp to 0 and the division truncates, so 59,999 ms reads as under 1 min
        // and 7,500,000 ms (125 min) as 2 h 5 min.
        val minutes = (max(0L, ms) / 60_000L).toInt()
        if (minutes < 1) return if (zh) "不到 1 分钟" else "under 1 min"
        if (minutes < 60) return if (zh) "$minutes 分钟" else "$minutes min"
        val hours = minutes / 60
        val remainder = minutes % 60
        if (remainder == 0) return if (zh) "$hours 小时" else "$hours h"
        return if (zh) "$hours 小时 $remainder 分钟" else "$hours h $remainder min"
    }

    fun merge(
        current: List<ComputerLinkActivityItem>,
        page: List<ComputerLinkActivityItem>,
    ): List<ComputerLinkActivityItem> {
        val seen = current.mapTo(mutableSetOf()) { it.id }
        // The kind check runs first, so rejected items never reserve an id. seen.add returns false
        // for repeats, so with current ids a and b, a page of b, c, c adds c once.
        val next = page.filter { it.kind in VERBS && seen.add(it.id) }
        return current + next
    }

    private fun deviceName(device: ActivityDevice?, zh: Boolean): String =
        device?.name ?: if (zh) "已移除的电脑" else "Removed computer"
}
