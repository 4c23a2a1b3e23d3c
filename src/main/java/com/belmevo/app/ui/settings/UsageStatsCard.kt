package com.belmevo.app.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

private const val HEATMAP_HIDDEN_KEY = "heatmap_hidden"
private const val HEATMAP_PREFS = "quanemex_usage"
private const val WEEKS = 26

/**
 * The two softer divider shades scale the divider's own alpha, so they stay relative to it; a
 * divider alpha of 0.2 gives 0.1 and 0.07.
 */
private val UsageStatsLightColors = UsageStatsColors(
    false,
    QuanemexColors.surface,
    QuanemexColors.textPrimary,
    QuanemexColors.textSecondary,
    QuanemexColors.textTertiary,
    QuanemexColors.divider,
    QuanemexColors.divider.copy(alpha = 0.5f * QuanemexColors.divider.alpha),
    QuanemexColors.divider.copy(alpha = 0.35f * QuanemexColors.divider.alpha),
)

private val UsageStatsDarkColors = UsageStatsColors(
    true,
    Color(0xFF212328),
    Color(0xFFE8E9EC),
    Color(0xFFA8AEB8),
    Color(0xFF969DA9),
    Color(0xFF393D45),
    Color(0xFF30343B),
    Color(0xFF30343B),
)

/**
 * Defaults to the light palette when no value is provided; as a static local, changing the
 * provided value recomposes everything under the provider.
 */
private val LocalUsageStatsColors = staticCompositionLocalOf { UsageStatsLightColors }

private val CELL = 10.dp
private val GAP = 3.dp
private val MONTH_ROW_H = 13.dp
private val WEEKDAY_LABEL_W = 22.dp
private val COMPACT_CELL = 9.dp
private val COMPACT_GAP = 2.dp
private val COMPACT_MONTH_ROW_H = 11.dp
private val COMPACT_WEEKDAY_LABEL_W = 20.dp

/**
 * Builds the three figures shown under the heatmap from the account stats.
 */
fun usageStatsMiniMetrics(stats: QuanemexCloudAPI.AccountStats): UsageStatsMiniMetrics {
    val coding = stats.coding
    val usage = stats.usage
    // Sessions win when coding stats exist, then active days from usage, and only otherwise the
    // voice streak, so the third cell always has a value.
    val trailing = when {
        coding != null -> L10n.usageSessionsLabel to coding.sessions.toString()
        usage != null -> L10n.usageActiveDaysLabel to L10n.usageDays(usage.activeDays)
        else -> L10n.usageCurrentStreakLabel to L10n.usageDays(stats.voice.streakDays)
    }
    return UsageStatsMiniMetrics(
        savedSeconds = stats.voice.savedSeconds,
        voiceCount = stats.voice.totalCount,
        voiceWords = stats.voice.totalChars + stats.voice.totalWords,
        trailingLabel = trailing.first,
        trailingValue = trailing.second,
    )
}

@Composable
fun UsageStatsMiniCard(
    stats: QuanemexCloudAPI.AccountStats?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A null stats value renders nothing at all, with no placeholder or empty card.
    if (stats == null) return
    val metrics = usageStatsMiniMetrics(stats)
    Card(
        modifier = modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = QuanemexColors.surface),
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                androidx.compose.material3.Text(
                    text = L10n.usageStats,
                    color = QuanemexColors.textTertiary,
                    fontSize = 12.sp,
                )
                // The weighted spacer pushes the chevron to the right edge of the header.
                Spacer(modifier = Modifier.weight(1f))
                // The chevron is decorative, so it has no content description; the whole card
                // carries the click.
                Icon(
                    imageVector = LucideIcons.AutoMirrored.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.textTertiary,
                )
            }
            // The saved-time line is shown only for a positive total; zero hides it.
            if (metrics.savedSeconds > 0) {
                androidx.compose.material3.Text(
                    text = L10n.usageSavedHero(formatDuration(metrics.savedSeconds)),
                    color = QuanemexColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            UsageHeatmap(
                stats.heatmap,
                stats.coding != null,
                true,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Equal weights split the row into three same-width columns.
                MiniStatCell(L10n.usageVoiceCount, metrics.voiceCount.toString(), Modifier.weight(1f))
                MiniStatCell(L10n.usageVoiceTitle, "${metrics.voiceWords} ${L10n.usageCharsUnit}", Modifier.weight(1f))
                MiniStatCell(metrics.trailingLabel, metrics.trailingValue, Modifier.weight(1f))
            }
        }
    }
}
