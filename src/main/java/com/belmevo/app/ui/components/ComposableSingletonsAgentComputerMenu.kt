/*
 * Top-level composable lambdas for the agent computer menu, each built once and reused on every
 * call: an accent-tinted check icon and the localized message, confirm and cancel texts for
 * switching computers.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * A null content description means accessibility services do not announce the check mark.
 */
internal val agentComputerCheckIcon: @Composable () -> Unit = {
    Icon(LucideIcons.check, null, tint = QuanemexColors.accent)
}

internal val agentSwitchComputerMessageText: @Composable () -> Unit = {
    Text(L10n.agentSwitchComputerMessage)
}

/**
 * The RowScope receiver lets this lambda fill row-scoped content slots, such as a Material3
 * button's content.
 */
internal val agentSwitchComputerConfirmText: @Composable RowScope.() -> Unit = {
    Text(L10n.agentSwitchComputerConfirm)
}

internal val agentSwitchComputerCancelText: @Composable RowScope.() -> Unit = {
    Text(L10n.cancel)
}
