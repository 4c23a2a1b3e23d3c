/*
 * Holds fixed composable lambdas for the connected-apps sheet: icons and text labels for buttons,
 * dialogs, text fields and list rows. Each lambda only reads L10n.ConnectedApps labels,
 * LucideIcons and QuanemexColors, and keeps no state of its own. Because each is a val on an
 * object, it is created once and the same instance is passed on every recomposition. A caller
 * never sees a new lambda object and so never treats its content as changed. The receiver type
 * tells which kind of slot each lambda fits: plain () -> Unit for icon, title and label slots,
 * RowScope for button-style content, and LazyItemScope for single list items.
 */
package com.belmevo.app.ui.connectedapps

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/** Shared, state-free composable lambdas used by the connected apps sheet. */
internal object `ComposableSingletons$ConnectedAppsSheet` {

    /**
     * Uses the browse label as the icon's accessibility description, so a screen reader announces
     * the chevron with that text rather than skipping it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = LucideIcons.AutoMirrored.ChevronLeft,
            contentDescription = L10n.ConnectedApps.browse
        )
    }

    /**
     * RowScope lambdas like this one fit Material3 button content slots, which lay their content
     * out in a row.
     */
    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.done)
    }

    /**
     * The 12.sp size keeps this retry label smaller than the default body text, for compact inline
     * placement next to other content.
     */
    internal val bannerRetryText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.retry, fontSize = 12.sp)
    }

    /**
     * Sized to 16.dp, smaller than the default icon size, and described with the dismiss-error
     * label so the close action stays reachable by screen readers.
     */
    internal val dismissErrorIcon: @Composable () -> Unit = {
        Icon(
            imageVector = LucideIcons.X,
            contentDescription = L10n.ConnectedApps.dismissError,
            modifier = Modifier.size(16.dp)
        )
    }

    internal val backToConversationText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.backToConversation, fontSize = 12.sp)
    }

    internal val viewConnectionText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.viewConnection, fontSize = 12.sp)
    }

    /**
     * Content description is null because the Text beside it already names the action, so screen
     * readers read only the label. Icon then Text order puts the plus sign on the leading side of
     * the row.
     */
    internal val connectContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = LucideIcons.Plus,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(text = L10n.ConnectedApps.connectAccount)
    }

    internal val browseText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.browse)
    }

    /**
     * Title text for the remove prompt, used with the message and button lambdas that follow to
     * build the confirmation content.
     */
    internal val removeTitle: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.removeTitle)
    }

    internal val removeMessage: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.removeMessage)
    }

    /**
     * Colored with QuanemexColors.Error to mark disconnecting as the destructive choice, set apart
     * from the plain cancel label beside it.
     */
    internal val disconnectText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.disconnect, color = QuanemexColors.Error)
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.cancel)
    }

    internal val searchPlaceholder: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.search)
    }

    /**
     * Loading row for a lazy list. fillMaxWidth together with Arrangement.Center keeps the
     * indicator and label centred across the whole list width, and the 16.dp padding separates the
     * row from neighbouring items.
     */
    internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
        ) {
            // Indeterminate spinner, since no progress value is passed; 20.dp size and 2.dp stroke
            // keep it close to the 13.sp text height.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            // Fixed 10.dp gap so the spinner and the loading text do not touch.
            Spacer(modifier = Modifier.width(10.dp))
            Text(text = L10n.ConnectedApps.loading, fontSize = 13.sp)
        }
    }

    /**
     * Empty-results item shown in the secondary text color so it reads as a status note, not as a
     * list entry.
     */
    internal val noResultsItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = L10n.ConnectedApps.noResults,
            color = QuanemexColors.TextSecondary
        )
    }

    /**
     * SemiBold weight makes this a section heading over the recommended entries.
     */
    internal val recommendedHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = L10n.ConnectedApps.recommended,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Same plus-then-text layout as the connect-account content, with the add-custom label.
     */
    internal val addCustomContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = LucideIcons.Plus,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Text(text = L10n.ConnectedApps.addCustom)
    }

    internal val documentationText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.documentation)
    }

    internal val cancelAuthText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.cancelAuth)
    }

    internal val cardRetryText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.retry, fontSize = 12.sp)
    }

    /**
     * Compact 12.sp variant of the red disconnect label, for smaller inline buttons instead of the
     * dialog.
     */
    internal val cardDisconnectText: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.ConnectedApps.disconnect,
            color = QuanemexColors.Error,
            fontSize = 12.sp
        )
    }

    internal val formCancelText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.cancel)
    }

    /**
     * The labels from here through the token lambda are plain () -> Unit, matching field-label
     * slots; they carry no styling of their own.
     */
    internal val appNameLabel: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.appName)
    }

    internal val endpointLabel: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.endpoint)
    }

    internal val accountLabel: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.accountLabel)
    }

    internal val tokenLabel: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.token)
    }

    internal val connectText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.connect)
    }

    /**
     * Fixed 16.dp vertical gap inserted as its own lazy list item, adding space without wrapping
     * other items in padding.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(16.dp))
    }

    internal val permissionsTitleText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.permissionsTitle)
    }

    internal val approvalArgumentsText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.approvalArguments)
    }

    internal val approvalAllowText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.approvalAllow)
    }

    internal val approvalDenyText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.approvalDeny)
    }

    internal val managePermissionsText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.managePermissions)
    }

    /**
     * These four lambdas show the permission level labels, read from L10n.ConnectedApps without
     * added styling.
     */
    internal val permissionAskText: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.permissionAsk)
    }

    internal val permissionReadText: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.permissionRead)
    }

    internal val toolPermissionAskText: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.permissionAsk)
    }

    internal val permissionDisabledText: @Composable () -> Unit = {
        Text(text = L10n.ConnectedApps.permissionDisabled)
    }

    internal val permissionsRetryText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.retry)
    }

    /**
     * Previous-page and next-page labels for paging through permission lists.
     */
    internal val previousPageText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.permissionPreviousPage)
    }

    internal val nextPageText: @Composable RowScope.() -> Unit = {
        Text(text = L10n.ConnectedApps.permissionNextPage)
    }
}
