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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun EngineUsageSection(engine: String) {
    // Keying by engine gives each engine its own ViewModel instance in the same store owner, so
    // switching engines does not reuse the other engine's state.
    val usageViewModel = hiltViewModel<EngineUsageViewModel>(key = "usage-$engine")
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val snapshot by usageViewModel.snapshot.collectAsState()
    // A snapshot left over from another engine's scope is not shown.
    val response = snapshot.takeIf { usageViewModel.isCurrentScope(engine) }
    val modelState by usageViewModel.models.state(engine).collectAsState()
    val language by L10n.languageFlow.collectAsState()
    val zh = L10n.isZh()
    val codex = engine == "codex"

    // Restarts when the engine or lifecycle changes. Models load only if idle, while usage is
    // refetched on every entry into RESUMED, and that refetch is cancelled when the screen drops
    // below RESUMED.
    LaunchedEffect(engine, lifecycle) {
        usageViewModel.models.refreshIfIdle(engine)
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            usageViewModel.refresh(engine)
        }
    }

    // The clock is only advanced while resumed, so relative times are recomputed after returning
    // to the screen rather than keeping the first composition's timestamp.
    val now by produceState(initialValue = System.currentTimeMillis(), lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            value = EngineUsagePolicy.nextClockTick(value, System.currentTimeMillis())
        }
    }
    // With no response the list is empty, which leads to the placeholder text below.
    val windows = EngineUsagePolicy.visible(response?.windows.orEmpty(), codex, now)
    val modelLabel = EngineUsagePolicy.connectionModel(
        codex = codex,
        config = modelState.configModel,
        current = modelState.currentModel,
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = L10n.tokenUsage,
            color = QuanemexColors.textTertiary,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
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
                Text(
                    text = if (codex) "Codex" else "Claude Code",
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.weight(1f))
                // No label is shown when the policy yields null, and it stays on one line so a
                // long model name cannot push the row taller.
                if (modelLabel != null) Text(
                    text = modelLabel,
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    maxLines = 1,
                )
            }
            // Covers both a missing response and every window being filtered out.
            if (windows.isEmpty()) {
                Text(
                    text = if (zh) "— · 暂未获取用量" else "— · Usage unavailable",
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
            windows.forEach { window ->
                val percent = EngineUsagePolicy.percent(window, now)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        EngineUsagePolicy.title(window.id, codex, zh),
                        color = QuanemexColors.textSecondary,
                        fontSize = 12.sp,
                    )
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = EngineUsagePolicy.detail(window, now, codex, zh, ::engineUsageDetailLabel),
                        color = QuanemexColors.textSecondary,
                        fontSize = 11.sp,
                    )
                }
                // A window without a computable percentage gets a text row but no bar.
                if (percent != null) {
                    LinearProgressIndicator(
                        progress = { EngineUsagePolicy.fraction(percent) },
                        modifier = Modifier.fillMaxWidth(),
                        color = when {
                            // Thresholds are checked from highest down, so 85.0 is orange and 90.0
                            // is red.
                            percent >= 90.0 -> Color.Red
                            percent >= 70.0 -> Color(0xFFFF9500)
                            else -> Color(0xFF34C759)
                        },
                    )
                }
                // A missing response is treated as stale.
                val stale = response == null || response.stale
                Text(
                    text = EngineUsagePolicy.freshness(window, stale, now, zh, ::engineUsageFreshnessLabel),
                    color = QuanemexColors.textTertiary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
