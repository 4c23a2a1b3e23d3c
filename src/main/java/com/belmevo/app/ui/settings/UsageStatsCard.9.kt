package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.time.LocalDate
import java.time.Month
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.roundToInt

// MARK: - Column data

private fun buildColumns(days: List<QuanemexCloudAPI.UsageHeatmapDay>): HeatmapData {
    val levels = HashMap<String, QuanemexCloudAPI.UsageHeatmapDay>(days.size.coerceAtLeast(16))
    // If two entries share a day, the later one wins.
    days.forEach { levels[it.day] = it }

    val fmt = DateTimeFormatter.ISO_LOCAL_DATE
    val today = LocalDate.now()
    val todayKey = today.format(fmt)
    // Monday maps to 0 and Sunday to 6, matching row index wd.
    val weekdayMon0 = today.dayOfWeek.value - 1
    val weeks = 26

    var lastMonth = -1
    // There are 26 columns. Column 0 is the oldest week (25 weeks ago), and the last column is the
    // current week.
    val columns = (weeks - 1 downTo 0).mapIndexed { col, weeksAgo ->
        // Month of the column's first (Monday) cell; -1 when that cell is padding.
        var columnMonth = -1
        val cells = (0..6).map { wd ->
            val offsetDays = weeksAgo * 7 + (weekdayMon0 - wd)
            // A negative offset is a day after today in the current week. It becomes a padding
            // cell with level -1 and an empty key. For example, on a Wednesday (weekdayMon0 = 2),
            // Friday gives 0*7 + (2 - 4) = -2.
            if (offsetDays < 0) return@map DayCell(-1, "", 0, 0, 0, 0, 0, 0, 0)
            val date = today.minusDays(offsetDays.toLong())
            val key = date.format(fmt)
            if (wd == 0) columnMonth = date.monthValue
            levels[key]?.let { m ->
                DayCell(
                    level = m.level, dateKey = key, voiceChars = m.voiceChars,
                    codingTurns = m.codingTurns,
                    ccTurns = m.ccTurns ?: 0, codexTurns = m.codexTurns ?: 0,
                    grokTurns = m.grokTurns ?: 0, cursorTurns = m.cursorTurns ?: 0,
                    kimiTurns = m.kimiTurns ?: 0, dshTurns = m.dshTurns ?: 0,
                    piTurns = m.piTurns ?: 0,
                )
            } ?: DayCell(0, key, 0, 0, 0, 0, 0, 0, 0)
        }
        // A label goes on the first column whose Monday falls in a new month. For Monday dates Mar
        // 25 and Apr 1, the label 4 lands on the Apr 1 column.
        val monthLabel = if (columnMonth != -1 && columnMonth != lastMonth) columnMonth else null
        if (columnMonth != -1) lastMonth = columnMonth
        WeekColumn(col, cells, monthLabel)
    }

    val cellByKey = buildMap {
        // Padding cells have an empty key and are left out, so only real dates can be looked up.
        for (c in columns) for (cell in c.cells) if (cell.dateKey.isNotEmpty()) put(cell.dateKey, cell)
    }
    return HeatmapData(columns, todayKey, cellByKey)
}

private fun detailText(
    key: String, cell: DayCell?, todayKey: String,
    codingMode: Boolean, visible: List<UsageHeatmapEngine>,
): String {
    val day = displayDate(key, todayKey)
    if (cell == null) return "$day · ${L10n.usageHeatNoActivity}"
    if (codingMode) {
        val total = UsageHeatmapFilter.selectedTotal(cell.turns, visible)
        if (total <= 0) return "$day · ${L10n.usageHeatNoActivity}"
        val pairs = visible.map { shortLabel(it) to cell.turns.turns(it) }
        return L10n.usageHeatDetailSelected(day, pairs)
    }
    if (cell.voiceChars == 0 && cell.codingTurns == 0) return "$day · ${L10n.usageHeatNoActivity}"
    return L10n.usageHeatDetail(day, cell.voiceChars, cell.codingTurns)
}

private fun displayDate(key: String, todayKey: String): String {
    if (key == todayKey) return L10n.usageHeatToday
    // A key that cannot be parsed is shown unchanged.
    val date = runCatching { LocalDate.parse(key) }.getOrNull() ?: return key
    return if (L10n.isZh()) "${date.monthValue}月${date.dayOfMonth}日"
    else "${monthName(date.monthValue)} ${date.dayOfMonth}"
}

/**
 * Keeps month labels from right to left, dropping any label that would run into
 * the label kept to its right.
 */
fun fitMonthLabels(
    labels: List<Int?>, pitch: Float, minGap: Float,
    widthOf: (Int) -> Float,
): List<Int?> {
    val fitted = MutableList<Int?>(labels.size) { null }
    var rightEdge = Float.POSITIVE_INFINITY
    for (i in labels.indices.reversed()) {
        val month = labels[i] ?: continue
        val x = i * pitch
        // A label is kept only if its right end plus minGap stays at or left of the next kept
        // label's start. With pitch 14, width 30 and minGap 4, labels at columns 0 and 2 give 0 +
        // 30 + 4 = 34 > 28, so column 0 is dropped. The rightmost label is always kept.
        if (widthOf(month) + x + minGap <= rightEdge) {
            fitted[i] = month
            rightEdge = x
        }
    }
    return fitted
}

/**
 * Locale.ENGLISH keeps names independent of the device locale. Month.of throws outside 1..12.
 */
private fun monthName(m: Int): String = if (L10n.isZh()) "${m}月"
else Month.of(m).getDisplayName(TextStyle.SHORT, Locale.ENGLISH)

/**
 * Only the Mon, Wed and Fri rows get a label; the others are blank.
 */
private fun weekdayName(d: Int): String = when (d) {
    0 -> if (L10n.isZh()) "一" else "Mon"
    2 -> if (L10n.isZh()) "三" else "Wed"
    4 -> if (L10n.isZh()) "五" else "Fri"
    else -> ""
}

private fun engineColor(engine: UsageHeatmapEngine, dark: Boolean): Color = when (engine) {
    UsageHeatmapEngine.CC -> Color(if (dark) 0xFFE9967C else 0xFFCE6C4C)
    UsageHeatmapEngine.CODEX -> Color(if (dark) 0xFFA1ACFF else 0xFF3338FF)
    UsageHeatmapEngine.GROK -> Color(if (dark) 0xFFB3B7C0 else 0xFF565960)
    UsageHeatmapEngine.CURSOR -> Color(if (dark) 0xFFEDECEC else 0xFF26251E)
    UsageHeatmapEngine.KIMI -> Color(if (dark) 0xFF54BAFF else 0xFF1374D1)
    UsageHeatmapEngine.DSH -> Color(if (dark) 0xFF7188FF else 0xFF4D6BFE)
    UsageHeatmapEngine.PI -> Color(if (dark) 0xFFF1BE58 else 0xFFA47109)
}

private fun engineLabel(engine: UsageHeatmapEngine): String = when (engine) {
    UsageHeatmapEngine.CC -> L10n.usageEngineCC
    UsageHeatmapEngine.CODEX -> L10n.usageEngineCodex
    UsageHeatmapEngine.GROK -> L10n.usageEngineGrok
    UsageHeatmapEngine.CURSOR -> L10n.usageEngineCursor
    UsageHeatmapEngine.KIMI -> "Kimi Code"
    UsageHeatmapEngine.DSH -> "DeepSeek Harness"
    UsageHeatmapEngine.PI -> "Pi"
}

private fun shortLabel(engine: UsageHeatmapEngine): String = when (engine) {
    UsageHeatmapEngine.CC -> "CC"
    UsageHeatmapEngine.CODEX -> "Codex"
    UsageHeatmapEngine.GROK -> "Grok"
    UsageHeatmapEngine.CURSOR -> "Cursor"
    UsageHeatmapEngine.KIMI -> "Kimi Code"
    UsageHeatmapEngine.DSH -> "DeepSeek Harness"
    UsageHeatmapEngine.PI -> "Pi"
}

/** Fill color for a heat level; -1 marks padding cells outside the range. */
private fun heatColor(level: Int, empty: Color): Color = when (level) {
    -1 -> Color.Transparent
    0 -> empty
    1 -> Color(0xFF007AFF).copy(alpha = 0.25f)
    2 -> Color(0xFF007AFF).copy(alpha = 0.45f)
    3 -> Color(0xFF007AFF).copy(alpha = 0.70f)
    else -> Color(0xFF007AFF)
}

// MARK: - Formatters

fun formatDuration(seconds: Int): String = when {
    seconds < 60 -> "${seconds}s"
    seconds < 3600 -> "${seconds / 60}m"
    else -> "${seconds / 3600}h ${seconds % 3600 / 60}m"
}

/**
 * 0.456 gives "46%".
 */
private fun percent(v: Double): String = "${(v * 100).roundToInt()}%"

@Composable
fun AccountPageSectionHeader(title: String) {
    Text(
        text = title.uppercase(Locale.ROOT),
        modifier = Modifier.fillMaxWidth().padding(top = 24.dp, bottom = 8.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 10.sp,
        letterSpacing = 1.2.sp,
        textAlign = TextAlign.Center,
    )
}
