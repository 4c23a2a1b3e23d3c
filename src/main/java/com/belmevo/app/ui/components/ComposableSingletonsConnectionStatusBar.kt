/*
 * Holds one reused composable lambda that draws the localized reconnect label in small monospace
 * accent text.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The RowScope receiver lets this lambda fill a button's content slot.
 */
internal val reconnectButtonContent: @Composable RowScope.() -> Unit = {
    Text(L10n.reconnect, color = QuanemexColors.accent, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}
