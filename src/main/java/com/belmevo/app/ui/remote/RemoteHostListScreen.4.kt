package com.belmevo.app.ui.remote

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

@Composable
private fun EmptyMacRow() {
    // Modifier order matters: clip comes before background so the fill follows the rounded
    // corners, and padding comes after so it insets content inside the coloured area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(QuanemexColors.surfaceLight)
            .padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The icon is decorative with no content description, so screen readers announce only the
        // two text lines.
        Icon(
            LucideIcons.monitor,
            contentDescription = null,
            tint = QuanemexColors.textTertiary,
            modifier = Modifier.size(34.dp)
        )
        Spacer(modifier = Modifier.width(13.dp))
        // Top alignment keeps the icon level with the title when the hint wraps.
        Column {
            Text(L10n.remoteNoMac, color = QuanemexColors.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.remoteNoMacHint, color = QuanemexColors.textSecondary, fontSize = 12.sp)
        }
    }
}
