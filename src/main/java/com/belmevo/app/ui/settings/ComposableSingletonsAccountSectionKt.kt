/*
 * Holds the fixed composable pieces of the account settings screen, mostly styled text labels plus
 * one loading placeholder, as lambdas created once when the object is first used. Each private
 * lambda is published through exactly one internal getter with a backtick name, so every read
 * returns the same lambda instance instead of building a fresh one. Lambdas with a RowScope
 * receiver match the content slot of Material3 buttons, while the receiverless ones fit any slot
 * typed as a plain composable. Strings from L10n and colors from QuanemexColors are read when a
 * lambda runs, not when it is stored.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object `ComposableSingletons$AccountSection` {
    /**
     * Uses the two-factor retry string; L10n.retry and L10n.ComputerLink.retry back the two other
     * retry labels below, so each retry text can change on its own.
     */
    private val retryButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = L10n.TwoFactor.retry,
            color = QuanemexColors.accent,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The padding is on the Text itself, giving 10dp horizontal and 5dp vertical space inside
     * whatever container the slot provides.
     */
    private val turnOnLabel: @Composable (() -> Unit) = {
        Text(
            text = L10n.TwoFactor.turnOn,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            color = QuanemexColors.accent,
            fontSize = 13.sp
        )
    }

    private val retryTextButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = L10n.retry, color = QuanemexColors.accent)
    }

    private val computerLinkRetryLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            text = L10n.ComputerLink.retry,
            color = QuanemexColors.accent,
            fontSize = 12.sp
        )
    }

    /**
     * No color argument here, so this label takes the surrounding content color instead of the
     * accent used by the retry and enable labels.
     */
    private val deleteAccountLabel: @Composable (() -> Unit) = {
        Text(text = L10n.deleteAccount, fontWeight = FontWeight.SemiBold)
    }

    private val deleteAccountConfirmLabel: @Composable (() -> Unit) = {
        Text(text = L10n.deleteAccountTypeToConfirm)
    }

    /**
     * The three cancel labels are identical but separate instances, each reached through its own
     * getter, so editing one leaves the other two unchanged.
     */
    private val cancelButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = L10n.cancel)
    }

    private val cancelDialogButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = L10n.cancel)
    }

    private val changePasswordLabel: @Composable (() -> Unit) = {
        Text(text = L10n.changePassword, fontWeight = FontWeight.SemiBold)
    }

    private val currentPasswordLabel: @Composable (() -> Unit) = {
        Text(text = L10n.changePasswordCurrentLabel)
    }

    private val newPasswordLabel: @Composable (() -> Unit) = {
        Text(text = L10n.changePasswordNewLabel)
    }

    private val confirmPasswordLabel: @Composable (() -> Unit) = {
        Text(text = L10n.confirmPassword)
    }

    private val cancelFormButtonLabel: @Composable (RowScope.() -> Unit) = {
        Text(text = L10n.cancel)
    }

    /**
     * maxLines = 1 keeps the badge on a single line; it draws no background of its own, so only
     * the 6dp by 2dp padding separates the text from any container edge.
     */
    private val thisDeviceBadge: @Composable (() -> Unit) = {
        Text(
            text = L10n.loginDeviceThisDevice,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            color = QuanemexColors.accent,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1
        )
    }

    // Loading placeholder: a title bar followed by two field-sized rows.
    private val cardContentLabel: @Composable (ColumnScope.() -> Unit) = {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Title bar has a fixed 160dp width and 0.55 alpha, a little stronger than the 0.4 of
            // the rows below.
            Box(
                Modifier
                    .width(160.dp)
                    .height(10.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(QuanemexColors.divider.copy(alpha = 0.55f))
            )
            // clip comes before background so the fill is rounded; the whole placeholder is 16 +
            // 10 + 10 + 44 + 10 + 44 + 16 = 150dp tall.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(QuanemexColors.divider.copy(alpha = 0.4f))
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(QuanemexColors.divider.copy(alpha = 0.4f))
            )
        }
    }

    /**
     * Returns the stored lambda itself rather than a new one, so two reads yield the same
     * instance.
     */
    internal val `lambda$-1128918725`: @Composable (RowScope.() -> Unit)
        get() = cancelButtonLabel

    internal val `lambda$-802981888`: @Composable (() -> Unit)
        get() = deleteAccountLabel

    internal val `lambda$-1047783471`: @Composable (() -> Unit)
        get() = deleteAccountConfirmLabel

    internal val `lambda$-1263955735`: @Composable (() -> Unit)
        get() = turnOnLabel

    internal val `lambda$2035877612`: @Composable (RowScope.() -> Unit)
        get() = retryButtonLabel

    internal val `lambda$2010623262`: @Composable (RowScope.() -> Unit)
        get() = retryTextButtonLabel

    internal val `lambda$1435625319`: @Composable (RowScope.() -> Unit)
        get() = computerLinkRetryLabel

    internal val `lambda$1612656636`: @Composable (RowScope.() -> Unit)
        get() = cancelDialogButtonLabel

    internal val `lambda$462503012`: @Composable (RowScope.() -> Unit)
        get() = cancelFormButtonLabel

    internal val `lambda$155190761`: @Composable (() -> Unit)
        get() = changePasswordLabel

    internal val `lambda$1124070778`: @Composable (() -> Unit)
        get() = currentPasswordLabel

    internal val `lambda$-900812943`: @Composable (() -> Unit)
        get() = newPasswordLabel

    internal val `lambda$1529937522`: @Composable (() -> Unit)
        get() = confirmPasswordLabel

    internal val `lambda$1337179087`: @Composable (() -> Unit)
        get() = thisDeviceBadge

    /**
     * Exposes the placeholder; its spacing comes from the inner Column, so the ColumnScope
     * receiver plays no part in its arrangement.
     */
    internal val `lambda$-2143679732`: @Composable (ColumnScope.() -> Unit)
        get() = cardContentLabel
}
