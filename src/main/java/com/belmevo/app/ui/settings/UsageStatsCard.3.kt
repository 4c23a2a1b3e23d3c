package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Colors for the usage stats card, supplied by the enclosing card.
private val LocalUsageStatsColors: ProvidableCompositionLocal<UsageStatsColors> =
    staticCompositionLocalOf { error("UsageStatsColors not provided") }

/**
 * Placeholder with a title bar, a heatmap block and two rows of three stats, separated by hairline
 * dividers.
 */
@Composable
private fun UsageStatsSkeleton() {
    // Reading this local throws unless an enclosing provider supplies UsageStatsColors, so the
    // skeleton can only be shown inside one.
    val palette = LocalUsageStatsColors.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // 卡片标题占位
        Box(
            modifier = Modifier
                .width(200.dp)
                .height(18.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.7f)),
        )
        HeatmapPlaceholder()
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        Row(modifier = Modifier.fillMaxWidth()) {
            // Equal weights split the row into three same-width columns.
            repeat(3) { SkeletonStat(modifier = Modifier.weight(1f)) }
        }
        HorizontalDivider(thickness = 0.5.dp, color = palette.divider)
        Row(modifier = Modifier.fillMaxWidth()) {
            repeat(3) { SkeletonStat(modifier = Modifier.weight(1f)) }
        }
    }
}

@Composable
private fun SkeletonStat(modifier: Modifier = Modifier) {
    val palette = LocalUsageStatsColors.current
    Column(
        modifier = modifier,
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
    ) {
        // This bar is fainter than the one below: 0.55 versus 0.7 of the divider alpha.
        Box(
            modifier = Modifier
                .width(44.dp)
                .height(10.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.55f)),
        )
        Spacer(Modifier.height(6.dp))
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(14.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(palette.divider.copy(alpha = palette.divider.alpha * 0.7f)),
        )
    }
}

@Composable
private fun HeatmapPlaceholder() {
    val palette = LocalUsageStatsColors.current
    // Clip comes before background so the fill gets rounded corners; swapped, the corners paint
    // square. The fill uses 45% of the divider's own alpha, so a divider at alpha 0.8 gives 0.36.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(117.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(palette.divider.copy(alpha = 0.45f * palette.divider.alpha)),
    )
}
