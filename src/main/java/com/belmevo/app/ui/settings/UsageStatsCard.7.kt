package com.belmevo.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n

// Heatmap layout constants.
private val CELL = 10.dp
private val GAP = 3.dp
private val MONTH_ROW_H = 13.dp
private val WEEKDAY_LABEL_W = 22.dp

// Compact variant: the cell size is fitted to the available width, no horizontal scroll.
private val COMPACT_CELL = 9.dp
private val COMPACT_GAP = 2.dp
private val COMPACT_MONTH_ROW_H = 11.dp
private val COMPACT_WEEKDAY_LABEL_W = 20.dp

@Composable
private fun BoxWithConstraintsScope.UsageHeatmapContent(
    compact: Boolean,
    data: HeatmapData,
    codingMode: Boolean,
    visible: List<UsageHeatmapEngine>,
    colors: UsageStatsColors,
    chips: List<UsageHeatmapEngine>,
    scrollState: ScrollState,
    snapshot: UsageHeatmapSnapshot,
    selectedKey: MutableState<String?>,
    favorites: Set<String>,
    preferences: SharedPreferences,
    feedback: HapticFeedback,
    chipState: MutableState<Boolean>,
) {
    val cellSize = if (compact) {
        // Compact width budget: the weekday label column plus 26 gaps (one after the labels, 25
        // between 26 columns), with what remains split over 26 columns. For example, at maxWidth
        // 300dp: (300 − 20 − 52) / 26 ≈ 8.77dp per cell.
        val available = maxWidth - COMPACT_WEEKDAY_LABEL_W - COMPACT_GAP * 26f
        // Capped at COMPACT_CELL so wide screens keep 9dp cells, and floored at 1dp so a very
        // narrow width never gives a zero or negative size.
        minOf(COMPACT_CELL, (available / 26f).coerceAtLeast(1.dp))
    } else CELL
    val gap = if (compact) COMPACT_GAP else GAP
    val monthRowH = if (compact) COMPACT_MONTH_ROW_H else MONTH_ROW_H
    val weekdayW = if (compact) COMPACT_WEEKDAY_LABEL_W else WEEKDAY_LABEL_W
    val fontSize = if (compact) 8.sp else 9.sp
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Read here so a language switch becomes a remember key below and the month labels are
    // measured again.
    val isZh = L10n.isZh()
    // Month labels fitted to their measured text width; cached so a tap (only the border moves)
    // doesn't re-measure them.
    val monthLabels = remember(data, cellSize, gap, fontSize, density, isZh) {
        val labelStyle = TextStyle(fontSize = fontSize, letterSpacing = 0.sp)
        // One column step in pixels is passed as leadPx. For example, (10dp + 3dp) at density 2
        // gives 26px.
        val stepPx = with(density) { (cellSize + gap).toPx() }
        val spanGapPx = with(density) { gap.toPx() }
        fitMonthLabels(
            rawLabels = data.columns.map { it.monthLabel },
            leadPx = stepPx,
            spanGapPx = spanGapPx,
            measure = { idx -> measureMonthLabel(measurer, labelStyle, idx) },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
            Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                // This takes up the month-header height so that weekday labels line up with the
                // cell rows.
                Spacer(modifier = Modifier.size(weekdayW, monthRowH))
                // There are seven rows, matching the seven cells per column that the paint index
                // assumes.
                for (d in 0..6) {
                    Box(
                        modifier = Modifier.width(weekdayW).height(cellSize),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // lineHeight equals fontSize so each label stays inside the cellSize row
                        // height and stays level with its cells.
                        Text(
                            text = weekdayName(d),
                            color = colors.textSecondary,
                            fontSize = fontSize,
                            letterSpacing = 0.sp,
                            lineHeight = fontSize,
                        )
                    }
                }
            }

            // Two Rows (header + cells) must share a single horizontalScroll parent,
            // otherwise scrolling can only move one row — wrap them in a Column with
            // the modifier at the top level.
            Column(
                modifier = if (compact) Modifier else Modifier.horizontalScroll(scrollState),
                verticalArrangement = Arrangement.spacedBy(gap),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for (col in data.columns.indices) {
                        Box(
                            modifier = Modifier.width(cellSize).height(monthRowH),
                            contentAlignment = Alignment.CenterStart,
                        ) {
                            // Labels are indexed by column; null means no month label starts in
                            // that column.
                            val label = monthLabels[col]
                            if (label != null) {
                                // The box is only one cell wide, so the text is left unbounded to
                                // run over the following columns instead of being clipped or
                                // wrapped.
                                Text(
                                    text = monthName(label),
                                    modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                                    color = colors.textSecondary,
                                    fontSize = fontSize,
                                    letterSpacing = 0.sp,
                                    lineHeight = fontSize,
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                    for ((colIndex, col) in data.columns.withIndex()) {
                        Column(verticalArrangement = Arrangement.spacedBy(gap)) {
                            for ((rowIndex, cell) in col.cells.withIndex()) {
                                // Cells with an empty dateKey never show as selected, and compact
                                // mode never shows a selection.
                                val isSelected = !compact && cell.dateKey.isNotEmpty() &&
                                    cell.dateKey == selectedDateKey(selectedKey)
                                // Paints come precomputed in the snapshot; only the
                                // isSelected border below changes on a tap.
                                val paint = snapshot.paints.getOrNull(colIndex * 7 + rowIndex)
                                    ?: UsageHeatmapCellPaint(emptyList())
                                val cellMod = Modifier
                                    .size(cellSize)
                                    .clip(RoundedCornerShape(2.dp))
                                    .then(
                                        if (isSelected) Modifier.border(
                                            1.5.dp, colors.textPrimary, RoundedCornerShape(2.dp)
                                        ) else Modifier
                                    )
                                    // Hoist onClick so it isn't re-allocated on every recomposition.
                                    .let { base ->
                                        if (!compact && cell.dateKey.isNotEmpty()) {
                                            // Keyed on both selectedKey and cell, so a changed
                                            // cell gets a fresh lambda rather than one that
                                            // selects the old cell.
                                            val onClickCell = remember(selectedKey, cell) {
                                                { selectCell(cell, selectedKey) }
                                            }
                                            base.clickable(onClick = onClickCell)
                                        } else base
                                    }
                                Box(modifier = cellMod, contentAlignment = Alignment.TopStart) {
                                    CellFill(this, cell, codingMode, paint)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Detail line and filter chips are shown only outside compact mode.
        if (!compact) {
            // With nothing selected, the detail line describes today.
            val activeKey = selectedDateKey(selectedKey) ?: data.todayKey
            val activeCell = data.cellByKey[activeKey]
            Text(
                text = detailText(activeKey, activeCell, data.todayKey, codingMode, visible),
                color = colors.textSecondary,
                fontSize = 11.sp,
            )
            // Filter chips appear only in coding mode and only when there is at least one chip.
            if (codingMode && chips.isNotEmpty()) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    chipsContent(chips, visible, favorites, preferences, feedback, colors, chipState)
                }
            }
        }
    }
}
