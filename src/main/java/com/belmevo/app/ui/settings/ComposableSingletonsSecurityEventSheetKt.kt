/*
 * Keeps two shared composable lambdas for the security alert sheet: a close icon and a 13 sp
 * label. Both are tinted with the secondary text colour and take their strings from
 * L10n.SecurityAlert.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Both values are built once with the object and reused. The label lambda has a RowScope receiver,
 * so it can only be passed where a row-scoped content slot is expected, such as a button's
 * content.
 */
object `ComposableSingletons$SecurityEventSheetKt` {
    // Close icon of the security alert sheet
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            LucideIcons.X,
            L10n.SecurityAlert.close,
            tint = QuanemexColors.TextSecondary
        )
    }

    // Label of the enable-two-factor text button
    internal val enableTwoFactorText: @Composable RowScope.() -> Unit = {
        Text(
            L10n.SecurityAlert.enableTwoFactor,
            color = QuanemexColors.TextSecondary,
            fontSize = 13.sp
        )
    }
}
