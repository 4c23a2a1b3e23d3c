package com.belmevo.app.ui.settings

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.data.remote.QuanemexCloudAPI
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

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
 * A static local recomposes everything under its provider when the value changes. This default is
 * used only outside a provider.
 */
private val LocalUsageStatsColors = staticCompositionLocalOf {
    if (QuanemexColors.isDark) UsageStatsDarkColors else UsageStatsLightColors
}

@Composable
private fun MiniStatCell(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Both lines are limited to one line so that cells placed side by side stay the same
        // height.
        Text(
            text = title,
            color = QuanemexColors.textSecondary,
            fontSize = 11.sp,
            lineHeight = 13.sp,
            maxLines = 1,
        )
        Text(
            text = value,
            color = QuanemexColors.textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 18.sp,
            maxLines = 1,
        )
    }
}

@Composable
fun UsageStatsCard(
    stats: QuanemexCloudAPI.AccountStats?,
    loadFailed: Boolean,
    paintStage: AccountCloudPaintStage? = AccountCloudPaintStage.HEATMAP,
) {
    // The returned state is discarded; reading it still subscribes this composable, so a language
    // change recomposes the card and the L10n strings below are read again.
    L10n.languageFlow.collectAsState()
    // Stats win over the failure flag: if stats are present, they are shown even when loadFailed
    // is also true.
    val loadState = when {
        stats != null -> AccountCloudLoadState.LOADED
        loadFailed -> AccountCloudLoadState.FAILED
        else -> AccountCloudLoadState.LOADING
    }
    val paint = AccountCloudFirstPaintPolicy.usagePaint(paintStage, loadState)
    val uiColors = if (isSystemInDarkTheme()) UsageStatsDarkColors else UsageStatsLightColors

    Column {
        AccountPageSectionHeader(L10n.usageStats)
        // Children read these colours through LocalUsageStatsColors. The provider uses the system
        // dark-mode setting, while the default in LocalUsageStatsColors follows
        // QuanemexColors.isDark, so the two can disagree.
        CompositionLocalProvider(LocalUsageStatsColors provides uiColors) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = uiColors.surface,
                    contentColor = uiColors.textPrimary,
                ),
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    when (paint) {
                        AccountCloudUsagePaint.SKELETON -> UsageStatsSkeleton()
                        AccountCloudUsagePaint.FAILED -> {
                            Text(
                                text = L10n.usageLoadFailed,
                                color = uiColors.textTertiary,
                                fontSize = 13.sp,
                            )
                        }
                        AccountCloudUsagePaint.NUMBERS, AccountCloudUsagePaint.COMPLETE -> {
                            val s = stats
                            // The policy can report NUMBERS or COMPLETE without checking stats, so
                            // a missing value falls back to the skeleton instead of failing.
                            if (s != null) {
                                StatsBody(
                                    stats = s,
                                    showsHeatmap = AccountCloudFirstPaintPolicy.showsHeatmap(paint),
                                )
                            } else {
                                UsageStatsSkeleton()
                            }
                        }
                    }
                }
            }
        }
    }
}
