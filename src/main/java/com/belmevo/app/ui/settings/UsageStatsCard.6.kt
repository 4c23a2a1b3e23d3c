package com.belmevo.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import com.belmevo.app.data.remote.QuanemexCloudAPI

data class UsageStatsColors(
    val surface: Color,
    val surfaceAlt: Color,
    val border: Color,
    val text: Color,
    val secondary: Color,
    val muted: Color,
    val faint: Color,
    val accentDark: Color,
    val accentLight: Color,
    val heatMax: Color,
    val error: Color,
)

private fun defaultUsageStatsColors() = UsageStatsColors(
    surface = Color(0xFFFFFBF7),
    surfaceAlt = Color(0xFFFFFFFF),
    border = Color(0x14000000),
    text = Color(0xFF1A1A1A),
    secondary = Color(0xFF666666),
    muted = Color(0xFF999999),
    faint = Color(0xFFBBBBBB),
    accentDark = Color(0xFFE86B21),
    accentLight = Color(0xFFFD7E14),
    heatMax = Color(0xFFFF9F43),
    error = Color(0xFFE55353),
)

/**
 * A static local recomposes everything under a provider when it changes; without a provider these
 * defaults apply.
 */
private val LocalUsageStatsColors = staticCompositionLocalOf { defaultUsageStatsColors() }

private const val HEATMAP_HIDDEN_KEY = "heatmap_hidden"

/** Contribution heatmap with one column per week. */
@Composable
private fun UsageHeatmap(
    days: List<QuanemexCloudAPI.UsageHeatmapDay>,
    codingMode: Boolean = false,
    compact: Boolean = false,
) {
    val colors = LocalUsageStatsColors.current
    // ── static, cached against data — season/coding mode must never rebuild it
    val data = remember(days) { buildColumns(days) }
    val context = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val prefs = remember { context.getSharedPreferences("quanemex_usage", Context.MODE_PRIVATE) }

    // Hidden keys are persisted as a raw string; the decoded set is
    // recomputed only when that string changes.
    val hiddenRawState = remember { mutableStateOf(prefs.getString(HEATMAP_HIDDEN_KEY, "") ?: "") }
    val hiddenRaw by hiddenRawState
    val hidden = remember(hiddenRaw) { UsageHeatmapFilter.decodeHidden(hiddenRaw) }

    // The snapshot is keyed on the raw string; `hidden` is derived from it,
    // so the cached snapshot can't be stale against hiddenRaw.
    val snap = remember(data, hiddenRaw, compact, codingMode) {
        UsageHeatmapPaint.snapshot(
            data.columns.flatMap { col -> col.cells.map { it.turns } },
            hidden, compact, codingMode,
        )
    }
    val seasonKeys = snap.available
    val seasons = snap.visible
    // Keyed on data, so this resets to null whenever a new days list produces new columns.
    val freshKeys = remember(data) { mutableStateOf<String?>(null) }

    // Outside compact mode, start scrolled to the latest (rightmost) column
    val scroll = androidx.compose.foundation.rememberScrollState()
    // Keyed only on compact, so new data or hidden changes never scroll the view back to the end.
    LaunchedEffect(compact) {
        if (!compact) scroll.scrollTo(scroll.maxValue)
    }

    BoxWithConstraints(Modifier.fillMaxWidth()) {
        usageHeatmapContent(
            compact,
            data,
            codingMode,
            seasons,
            colors,
            seasonKeys,
            scroll,
            snap,
            freshKeys,
            hidden,
            prefs,
            haptic,
            hiddenRawState,
            this@BoxWithConstraints,
        )
    }
}
