/*
 * Holds ready-made composable lambdas for the two-factor settings screen: button labels, an
 * unsaved-changes dialog title and body, a code input placeholder and a back icon. Being top-level
 * vals, each lambda is a single instance that screens can pass straight into content slots. Text
 * comes from L10n.TwoFactor and colors from QuanemexColors.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The RowScope receiver matches the content slot type of Material3 buttons.
 */
internal val previousLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.previous,
        color = QuanemexColors.textSecondary
    )
}

internal val shareLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.share,
        color = QuanemexColors.textPrimary
    )
}

/**
 * No receiver here, fitting dialog title and text slots rather than button content.
 */
internal val unsavedTitle: @Composable () -> Unit = {
    Text(text = L10n.TwoFactor.unsavedTitle, fontSize = 17.sp)
}

internal val unsavedBody: @Composable () -> Unit = {
    Text(text = L10n.TwoFactor.unsavedBody)
}

/**
 * The only label here in accent color and semibold weight.
 */
internal val goBackToSaveLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.goBackToSave,
        color = QuanemexColors.accent,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * No color is given, so the text takes the surrounding content color.
 */
internal val skipForNowLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.TwoFactor.skipForNow)
}

internal val switchAccountLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.switchAccount,
        color = QuanemexColors.textPrimary
    )
}

/**
 * Fixed text, not from L10n, set in monospace so every character has equal width.
 */
internal val codePlaceholder: @Composable () -> Unit = {
    Text(text = "XXXXX-XXXXX", fontFamily = FontFamily.Monospace)
}

internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.back,
        color = QuanemexColors.textPrimary
    )
}

internal val contactSupportLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = L10n.TwoFactor.contactSupport,
        color = QuanemexColors.textPrimary
    )
}

/**
 * The auto-mirrored chevron flips in right-to-left layouts, and contentDescription gives screen
 * readers a label.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        imageVector = LucideIcons.AutoMirrored.chevronLeft,
        contentDescription = L10n.back,
        modifier = Modifier.size(28.dp),
        tint = QuanemexColors.textPrimary
    )
}
