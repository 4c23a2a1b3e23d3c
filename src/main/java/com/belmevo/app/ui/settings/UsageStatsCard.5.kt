package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.util.L10n

fun defaultUsageStatsColors(): UsageStatsColors = UsageStatsColors(
    canvas = Color(0xFF000000),
    surface = Color(0xFF0A0A0A),
    surfaceElevated = Color(0xFF141414),
    stroke = Color(0x14FFFFFF),
    textPrimary = Color(0xFFFAFAFA),
    textTertiary = Color(0x66FFFFFF),
    accent = Color(0xFFFBBF24),
    danger = Color(0xFFEF4444),
    success = Color(0xFF22C55E),
    warning = Color(0xFFF59E0B)
)

/**
 * A static local recomposes everything below a provider when its value changes. Without a
 * provider, the default palette applies.
 */
private val LocalUsageStatsColors = staticCompositionLocalOf { defaultUsageStatsColors() }

@Composable
private fun CodingSection(stats: QuanemexCloudAPI.UsageCodingStats) {
    val colors = LocalUsageStatsColors.current

    Text(
        L10n.usageCodingTitle,
        color = colors.textTertiary,
        fontSize = 12.sp
    )
    Spacer(Modifier.height(8.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        // Equal weights give each of the three cells a third of the row's width.
        StatCell(
            title = L10n.usageActiveDaysLabel,
             value = L10n.usageDays(stats.activeDays),
            modifier = Modifier.weight(1f)
        )
        StatCell(
            title = L10n.usageSessionsLabel,
            value = stats.sessions.toString(),
            modifier = Modifier.weight(1f)
        )
        StatCell(
            title = L10n.usageLongestStreakLabel,
            value = L10n.usageDays(stats.longestStreak),
            modifier = Modifier.weight(1f)
        )
    }

    Spacer(Modifier.height(8.dp))

    val split = UsageCodingSplitPolicy.shares(
        ccShare = stats.ccShare,
        codexShare = stats.codexShare,
        grokShare = stats.grokShare,
        cursorShare = stats.cursorShare,
        kimiShare = stats.kimiShare,
        dshShare = stats.dshShare,
        piShare = stats.piShare
    )
    // When the policy returns no entries, the engine split line is left out entirely.
    if (split.isNotEmpty()) {
        Text(
            L10n.usageEngineSplit(
                list = split.map { "${engineLabel(it.engine)} ${percent(it.share)}" }
            ),
            color = colors.textTertiary,
            fontSize = 11.sp
        )
    }

    // Null and empty model names both hide the favourite-model line.
    stats.topModel?.takeIf { it.isNotEmpty() }?.let { model ->
        Text(
            L10n.usageFavModel(model),
            color = colors.textTertiary,
            fontSize = 11.sp
        )
    }
}

/**
 * Shows the title above the value, both centred. The caller's modifier carries any row weight.
 */
@Composable
private fun StatCell(
    title: String,
    value: String,
    modifier: Modifier = Modifier
) {
    val colors = LocalUsageStatsColors.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(title, color = colors.textTertiary, fontSize = 11.sp)
        Text(
            value,
            color = colors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Shares are fractions, scaled by 100 and rounded to a whole percent, so 0.4 becomes "40%".
 * Without an explicit locale, the default locale formats the digits.
 */
private fun percent(v: Double): String = String.format("%.0f%%", v * 100.0)
