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
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.cursor.CursorUsagePolicy
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n
import java.text.DateFormat
import java.util.Date

/**
 * Medium date with short time, in the device's default locale.
 */
private fun formatStamp(stamp: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(stamp))

// Resets more than a day away also show the date; nearer ones only the time.
private fun formatResetStamp(nowMs: State<Long>, resetMs: Long, isZh: Boolean): String =
    if (resetMs - nowMs.value > 24 * 60 * 60 * 1000L) formatStamp(resetMs)
    else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(resetMs))

/**
 * Maps a 0–100 percentage onto 0–1 without clamping, e.g. 45.0 becomes 0.45f.
 */
private fun percentToFraction(percent: Double): Float = (percent / 100.0).toFloat()

@Composable
private fun CursorUsageSection(window: CursorUsagePolicy.OfficialWindow?) {
    // A null card means there is nothing to show, so the whole section is left out. The current
    // time is read again on each recomposition.
    val card = CursorUsagePolicy.connectionCard(
        window,
        System.currentTimeMillis(),
        L10n.isZh,
    ) ?: return
    // Checked from the top down: 90 and above gets the error color, 70 up to 90 the warning color,
    // anything lower success.
    val accent = when {
        card.usedPercent >= 90 -> QuanemexColors.Error
        card.usedPercent >= 70 -> QuanemexColors.Warning
        else -> QuanemexColors.Success
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp)) {
        Text(L10n.tokenUsage, color = QuanemexColors.TextTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.Surface)
                .padding(12.dp),
        ) {
            Text(L10n.cursorTitle, color = QuanemexColors.TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(card.title, color = QuanemexColors.TextSecondary, fontSize = 12.sp)
                // Takes the leftover width so the detail sits at the right edge.
                Spacer(Modifier.weight(1f))
                Text(card.detail, color = QuanemexColors.TextTertiary, fontSize = 11.sp)
            }
            Spacer(Modifier.height(6.dp))
            // Keyed on card, so the lambda is rebuilt only when the card changes. The fraction is
            // clamped, so 120% draws a full bar and a negative value an empty one.
            val progress: () -> Float = remember(card) {
                { (card.usedPercent / 100.0).toFloat().coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(
                progress = progress,
                modifier = Modifier.fillMaxWidth().height(4.dp),
                color = accent,
                trackColor = QuanemexColors.Divider,
            )
        }
    }
}
