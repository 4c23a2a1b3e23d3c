package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.grok.GrokComposerStatusPolicy
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Draws the Grok usage section: the connection card's token usage,
// title, detail and a progress bar. Nothing is shown when there is no card.
@Composable
private fun GrokUsageSection(window: GrokComposerStatusPolicy.OfficialWindow) {
    // The clock is read only when this composes, so the card's time-based text refreshes only on
    // recomposition.
    val card = GrokComposerStatusPolicy.connectionCard(window, System.currentTimeMillis(), L10n.isZh()) ?: return
    // Branches are tested top-down, so the higher threshold must come first. 95 is error, 75 is
    // warning, and 69 is success.
    val usageColor = when {
        card.usedPercent >= 90 -> QuanemexColors.error
        card.usedPercent >= 70 -> QuanemexColors.warning
        else -> QuanemexColors.success
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
    ) {
        Text(
            text = L10n.tokenUsage,
            fontSize = 11.sp,
            color = QuanemexColors.textTertiary,
            fontFamily = FontFamily.Monospace,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp),
        ) {
            Text(L10n.grokTitle, fontSize = 13.sp, color = QuanemexColors.textSecondary)
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.title, fontSize = 12.sp, color = QuanemexColors.textSecondary)
                // The weighted spacer takes the leftover width, pushing the detail text to the
                // row's right edge.
                Spacer(modifier = Modifier.weight(1f))
                Text(card.detail, fontSize = 11.sp, color = QuanemexColors.textTertiary)
            }
            Spacer(modifier = Modifier.height(6.dp))
            LinearProgressIndicator(
                progress = { (card.usedPercent / 100.0).toFloat().coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = usageColor,
                trackColor = QuanemexColors.divider,
            )
        }
    }
}
