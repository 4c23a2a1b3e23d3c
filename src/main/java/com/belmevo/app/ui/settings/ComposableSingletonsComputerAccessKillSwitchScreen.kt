/*
 * Holds the labels and dialog texts for the kill-switch screen as top-level composable lambdas, so
 * callers share one instance instead of building a new lambda on each use. The RowScope-typed
 * values fit button content slots, while the plain ones fit dialog title and body slots. All
 * strings come from L10n and colors from QuanemexColors.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Full-size retry label; the compact variant below differs only by its fixed 13 sp size.
 */
internal val killSwitchRetryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.ComputerLink.retry, color = QuanemexColors.accent, fontWeight = FontWeight.SemiBold)
}

internal val stopAllConfirmTitleText: @Composable () -> Unit = {
    Text(text = L10n.ComputerLink.stopAllConfirmTitle, fontSize = 17.sp)
}

internal val stopAllConfirmBodyText: @Composable () -> Unit = {
    Text(text = L10n.ComputerLink.stopAllConfirmBody)
}

/**
 * The error color marks the stop-all confirmation as destructive, the same way the turn-off label
 * does.
 */
internal val stopAllConfirmButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.ComputerLink.stopAllConfirm, color = QuanemexColors.error, fontWeight = FontWeight.SemiBold)
}

/**
 * Takes its cancel string from the two-factor section and sets no color, so it inherits the
 * surrounding content color.
 */
internal val stopAllCancelButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.TwoFactor.cancel)
}

internal val killSwitchCompactRetryLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.ComputerLink.retry, color = QuanemexColors.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}

internal val killSwitchTurnOffLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.ComputerLink.turnOff, color = QuanemexColors.error, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
}
