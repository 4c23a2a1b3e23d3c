package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.minutes

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Kimi plan usage: one row per usage window with its detail, progress bar and freshness line.
@Composable
private fun KimiUsageSection(usage: EngineUsagePolicy.KimiPlanUsage, fresh: Boolean) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Collecting the language flow makes this recompose when the language changes, so zh and the
    // L10n strings are read again.
    val s by L10n.languageFlow.collectAsState()
    val zh = L10n.isZh()
    // A clock that ticks once a minute, so the detail and freshness text keep ageing while no new
    // usage data arrives. It is keyed on the lifecycle, so a new owner restarts it.
    val nowState = produceState(System.currentTimeMillis(), lifecycle) {
        // The loop runs only while RESUMED. It is cancelled on pause and restarted on resume,
        // which sets the time again at once.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                value = System.currentTimeMillis()
                delay(1.minutes.inWholeMilliseconds)
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(L10n.tokenUsage, color = QuanemexColors.textTertiary, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(8.dp))
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(QuanemexColors.surface)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Kimi Code", color = QuanemexColors.textSecondary, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                usage.plan?.let { Text(it, color = QuanemexColors.textTertiary, fontSize = 11.sp, maxLines = 1) }
            }
            // Stale data is dimmed to 0.55 alpha; the plan header above stays fully opaque.
            Column(
                modifier = Modifier.alpha(if (fresh) 1f else 0.55f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                usage.windows.forEach { window ->
                    val d = EngineUsagePolicy.percent(window, currentNow(nowState))
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(EngineUsagePolicy.title(window.id, false, zh),
                            color = QuanemexColors.textSecondary, fontSize = 12.sp)
                        Spacer(Modifier.weight(1f))
                        Text(
                            EngineUsagePolicy.detail(window, currentNow(nowState), false, zh) { l, z ->
                                resetStamp(nowState, l, z)
                            },
                            color = QuanemexColors.textSecondary, fontSize = 11.sp,
                        )
                    }
                    // A window with no percent gets no bar, only its title, detail and freshness
                    // line.
                    d?.let {
                        LinearProgressIndicator(
                            progress = { progressFraction(it) },
                            modifier = Modifier.fillMaxWidth(),
                            color = when {
                                // The thresholds are in percent: 90 and above is red, 70 up to 90
                                // is orange, and below 70 is green, so 85.0 shows orange.
                                it >= 90.0 -> Color.Red
                                it >= 70.0 -> Color(0xFFFF9500)
                                else -> Color(0xFF34C759)
                            },
                        )
                    }
                    // The stale flag is the inverse of fresh.
                    Text(
                        EngineUsagePolicy.freshness(window, !fresh, currentNow(nowState), zh, ::freshnessLabel),
                        color = QuanemexColors.textTertiary,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}
