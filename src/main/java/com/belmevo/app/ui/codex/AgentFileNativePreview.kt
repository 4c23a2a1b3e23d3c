/*
 * Supplies the localized Open-with button label as a reusable RowScope lambda, drawn in the accent
 * color.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal val openWithButtonText: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.agentFilePreviewOpenWith,
        color = QuanemexColors.accent,
    )
}
