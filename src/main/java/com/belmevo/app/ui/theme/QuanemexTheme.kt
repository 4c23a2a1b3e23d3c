package com.belmevo.app.ui.theme

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object QuanemexDimens {
    val spacingSM = 8.dp
    val spacingMD = 12.dp
    val spacingLG = 16.dp
    val spacingXL = 24.dp
    val radiusMD = 12.dp
    val radiusLG = 16.dp
    val headerHeight = 56.dp
    val drawerWidth = 300.dp
    /** Touch target of the header's side buttons. */
    val drawerHit = 44.dp
    val framedChip = 32.dp
    val framedChipRadius = 10.dp
    val framedLogo = 20.dp
}

object QuanemexRadius {
    /** Larger than any control, so the corners become a pill or circle. */
    val full = 999.dp
}

object QuanemexType {
    val h1 = TextStyle(fontSize = 22.sp, lineHeight = 28.sp, fontWeight = FontWeight.Bold)
    val small = TextStyle(fontSize = 13.sp, lineHeight = 18.sp)
}

private val QuanemexColorScheme = lightColorScheme(
    primary = QuanemexColors.accent,
    onPrimary = QuanemexColors.userBubbleText,
    secondary = QuanemexColors.brand,
    background = QuanemexColors.background,
    onBackground = QuanemexColors.textPrimary,
    surface = QuanemexColors.surface,
    onSurface = QuanemexColors.textPrimary,
    surfaceVariant = QuanemexColors.surfaceLight,
    onSurfaceVariant = QuanemexColors.textSecondary,
    outline = QuanemexColors.cardBorder,
    outlineVariant = QuanemexColors.borderSubtle,
    error = QuanemexColors.error,
)

/** The Material theme every screen is drawn in, coloured from [QuanemexColors]. */
@Composable
fun QuanemexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = QuanemexColorScheme, content = content)
}

enum class ButtonVariant { PRIMARY, SECONDARY }

/** A full-width button: PRIMARY is filled with the accent, SECONDARY is outlined. */
@Composable
fun QuanemexButton(
    text: String,
    variant: ButtonVariant = ButtonVariant.PRIMARY,
    onClick: () -> Unit,
) {
    when (variant) {
        ButtonVariant.PRIMARY -> Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = QuanemexColors.accent),
        ) { Text(text) }
        ButtonVariant.SECONDARY -> OutlinedButton(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(text, color = QuanemexColors.textPrimary) }
    }
}
