/*
 * Holds the label content for the approve and reject text buttons of pending devices, as lambdas
 * built once inside a singleton object so every use shares the same instance.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object CCDeviceManagementSingletons {
    /**
     * Localized approve label in white at 14 sp.
     */
    val pendingApproveTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.ccPendingApprove, color = Color.White, fontSize = 14.sp)
    }

    /**
     * Same size as the approve label, but in the theme's secondary text colour.
     */
    val pendingRejectTextButtonLabel: @Composable RowScope.() -> Unit = {
        Text(L10n.ccPendingReject, color = QuanemexColors.textSecondary, fontSize = 14.sp)
    }
}
