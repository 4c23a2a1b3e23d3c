package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

/**
 * The default UsageStatsColors() applies when no provider is present. Because this local is
 * static, providing a new value recomposes the whole subtree below the provider.
 */
private val LocalUsageStatsColors: ProvidableCompositionLocal<UsageStatsColors> =
    staticCompositionLocalOf { UsageStatsColors() }

/**
 * The full body of an account stats summary. [includeHeatmap] chooses between
 * the real heatmap and its placeholder. Theme colors are read from
 * [LocalUsageStatsColors].
 */
@Composable
private fun StatsBody(
    stats: QuanemexCloudAPI.AccountStats,
    includeHeatmap: Boolean,
) {
    val colors = LocalUsageStatsColors.current

    // Hero savings line — only when there's something to celebrate.
    if (stats.voice.savedSeconds > 0) {
        Text(
            L10n.usageSavedHero(formatDuration(stats.voice.savedSeconds)),
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            color = colors.textPrimary,
        )
        Spacer(Modifier.height(12.dp))
    }

    // Calendar heatmap, or a placeholder of the same layout when the heatmap is not included.
    if (includeHeatmap) {
        // The second argument is true only when coding stats are present.
        UsageHeatmap(stats.heatmap, stats.coding != null)
    } else {
        HeatmapPlaceholder()
    }
    Spacer(Modifier.height(12.dp))
    HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
    Spacer(Modifier.height(12.dp))

    // With no voice notes, only the heatmap and the empty message render; the early return also
    // skips the coding and app sections, even when that data exists.
    if (stats.voice.totalCount == 0) {
        Text(L10n.usageEmpty, color = colors.textTertiary, fontSize = 13.sp)
        return
    }

    val v = stats.voice
    // Voice section header
    Text(L10n.usageVoiceTitle, color = colors.textTertiary, fontSize = 12.sp)
    Row(verticalAlignment = Alignment.Bottom) {
        // Characters and words are summed into one figure under a single unit label, so this total
        // and the per-note average count both.
        Text(
            (v.totalChars + v.totalWords).toString(),
            fontSize = 32.sp,
            fontWeight = FontWeight.Bold,
            color = colors.textPrimary,
        )
        Spacer(Modifier.width(4.dp))
        Text(L10n.usageCharsUnit, color = colors.textTertiary, fontSize = 14.sp)
    }
    // The second share is the complement of bleShare, e.g. 0.7 gives 0.3.
    Text(
        L10n.usageSourceSplit(
            percent(v.bleShare),
            percent(1.0 - v.bleShare),
        ),
        color = colors.textTertiary,
        fontSize = 11.sp,
    )
    Spacer(Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        StatCell(L10n.usageVoiceCount, v.totalCount.toString(), Modifier.weight(1f))
        StatCell(
            L10n.usageAvgPerNote,
            (if (v.totalCount > 0) (v.totalChars + v.totalWords) / v.totalCount else 0).toString(),
            Modifier.weight(1f),
        )
        // This cell shows monthChars alone, not chars plus words.
        StatCell(L10n.usageThisMonthLabel, v.monthChars.toString(), Modifier.weight(1f))
    }

    // Coding section, only when coding stats are present.
    stats.coding?.let { coding ->
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        Spacer(Modifier.height(12.dp))
        CodingSection(coding)
    }

    // App section — shown only when app usage exists with at least one active day.
    val usage = stats.usage?.takeIf { it.activeDays > 0 }
    if (usage != null) {
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(thickness = 0.5.dp, color = colors.divider)
        Spacer(Modifier.height(12.dp))
        Text(L10n.usageAppTitle, color = colors.textTertiary, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            StatCell(
                L10n.usageActiveDaysLabel,
                L10n.usageDays(usage.activeDays),
                Modifier.weight(1f),
            )
            StatCell(
                L10n.usageCurrentStreakLabel,
                L10n.usageDays(usage.currentStreak),
                Modifier.weight(1f),
            )
            StatCell(
                L10n.usageMonthActiveLabel,
                L10n.usageDays(usage.monthActiveDays),
                Modifier.weight(1f),
            )
        }
    }
}
