package com.belmevo.app.ui.settings

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Static local: without a provider, cells use light colours; changing the provided value
 * recomposes every reader below it.
 */
private val LocalUsageStatsColors =
    staticCompositionLocalOf { UsageStatsColors(dark = false) }

/** Width in pixels of the axis label for month [i]. */
private fun monthWidth(measurer: TextMeasurer, style: TextStyle, i: Int): Float {
    // Measures the text on every call; nothing is cached.
    return measurer.measure(monthName(i), style).size.width.toFloat()
}

// Marks the tapped cell's date as the selected one.
private fun selectCellDate(cell: DayCell, state: MutableState<String>) {
    setSelectedDateKey(state, cell.dateKey)
}

/**
 * Engine legend chips whose opacity is their visibility — tap to toggle.
 */
@Composable
private fun FlowRowScope.EngineChips(
    engines: List<UsageHeatmapEngine>,
    visibleEngines: List<UsageHeatmapEngine>,
    hidden: Set<UsageHeatmapEngine>,
    colors: UsageStatsColors,
    hiddenState: MutableState<String>,
    prefs: SharedPreferences,
    haptics: HapticFeedback,
) {
    engines.forEach { engine ->
        val visible = engine in visibleEngines
        // IntrinsicSize.Max with softWrap = false keeps each chip as wide as its one-line label.
        val m = Modifier
            .width(IntrinsicSize.Max)
            .clip(RoundedCornerShape(999.dp))
            .clickable {
                // next is computed from the hidden set passed in, not re-read from hiddenState, so
                // two taps before recomposition both toggle from the same old set.
                val next = UsageHeatmapFilter.toggle(engine, hidden, engines)
                setHiddenEncoding(hiddenState, UsageHeatmapFilter.encodeHidden(next))
                // The stored value is read back from hiddenState so prefs always get exactly the
                // encoding just written; the "heatmap_hidden" key must match wherever it is
                // loaded.
                prefs.edit().putString(
                    "heatmap_hidden", hiddenEncoding(hiddenState),
                ).apply()
                haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
            }
            .background(
                if (visible) colors.legendSelected else Color.Transparent,
            )
            .then(
                if (visible) Modifier
                else Modifier.border(
                    1.dp, colors.divider, RoundedCornerShape(999.dp),
                ),
            )
            .padding(horizontal = 8.dp, vertical = 4.dp)
        Row(
            modifier = m,
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                Modifier
                    .size(9.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        engineColor(engine, colors.dark)
                            .copy(alpha = if (visible) 1f else 0.28f),
                    ),
            )
            Text(
                engineLabel(engine),
                color = if (visible) colors.textSecondary else colors.textTertiary,
                fontSize = 11.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun BoxScope.CellFill(
    cell: DayCell,
    codingMode: Boolean,
    paint: UsageHeatmapCellPaint,
) {
    // Level -1 draws no fill at all, so whatever lies behind the cell shows through.
    if (cell.level == -1) return
    val colors = LocalUsageStatsColors.current
    // Outside coding mode, paint is ignored and only the level decides the colour.
    if (!codingMode) {
        Box(Modifier.matchParentSize().background(heatColor(cell.level, colors.emptyCell)))
        return
    }
    if (paint.layers.isEmpty()) {
        // no layers: plain empty-cell colour
        Box(Modifier.matchParentSize().background(colors.emptyCell))
    } else if (paint.layers.size == 1) {
        // single layer — flat fill
        val layer = paint.layers[0]
        Box(
            Modifier.matchParentSize().background(
                engineColor(layer.engine, colors.dark).copy(alpha = layer.opacity),
            ),
        )
    } else {
        // stacked bar, the first layer at the bottom
        Column(
            Modifier.matchParentSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Column lays children top-down, so reversing puts layers[0] at the bottom.
            // Modifier.weight rejects a fraction of zero or less, so every layer here needs a
            // positive fraction.
            paint.layers.asReversed().forEach { layer ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(layer.fraction)
                        .background(
                            engineColor(layer.engine, colors.dark).copy(alpha = layer.opacity),
                        ),
                )
            }
        }
    }
}
