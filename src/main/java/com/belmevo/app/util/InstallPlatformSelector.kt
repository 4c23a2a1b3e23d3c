/*
 * Draws a full-width segmented control with one equal-width tab per InstallPlatform entry and
 * reports a tap through onSelect, holding no selection of its own. The caller owns the selected
 * value and must pass the new one back for the highlight to move. Each tab compares its entry with
 * selected to choose its background, text color and weight.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.ui.theme.QuanemexDimens
import com.belmevo.app.util.L10n

/** Mac / Windows tabs that choose which install command the connect screens show. */
@Composable
fun InstallPlatformSelector(
    selected: InstallPlatform,
    onSelect: (InstallPlatform) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(QuanemexDimens.radiusMD))
            .background(QuanemexColors.surfaceHover).padding(3.dp),
    ) {
        // Tabs follow the declaration order of InstallPlatform.entries, so a new entry adds a tab;
        // its label is the Windows text unless the entry is MAC.
        InstallPlatform.entries.forEach { platform ->
            val active = platform == selected
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(QuanemexDimens.radiusMD - 2.dp))
                    .background(if (active) QuanemexColors.surface else Color.Transparent)
                    .clickable(role = Role.Tab) { onSelect(platform) }
                    .padding(vertical = QuanemexDimens.spacingSM),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    if (platform == InstallPlatform.MAC) L10n.platformMac else L10n.platformWindows,
                    color = if (active) QuanemexColors.textPrimary else QuanemexColors.textSecondary,
                    fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
