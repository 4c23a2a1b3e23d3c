/*
 * Holds four composable lambdas as properties of one object, so each is built once and the same
 * instance is handed out on every use. The two ColumnScope lambdas lay out a card body as a padded
 * row with a small icon beside a text, and the two RowScope lambdas are single texts for button
 * content. All of them read only L10n strings and QuanemexColors values and take no arguments, so
 * they share no state and need no call order.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Shared composable lambdas used by the E2E recovery screen: the info and
 * warning card contents and the labels of its two buttons.
 */
object `ComposableSingletons$E2ERecoveryScreen` {
    /**
     * Info card body, a plain composable lambda: a keyed instance can't be cast to a receiver's
     * function type.
     */
    internal val descriptionCard: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A null contentDescription marks the icon as decorative, so accessibility
                // services announce only the text that follows.
                Icon(
                    imageVector = LucideIcons.keyRound,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.accent,
                )
                // The 10dp gap after the 18dp icon, inside 14dp padding on every side, sets where
                // the text starts.
                Spacer(Modifier.width(10.dp))
                // Being last in the row without a weight, the text gets the width left over and
                // wraps within it.
                Text(
                    text = L10n.e2eRecoveryDesc,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    /**
     * Same layout as descriptionCard; only the icon, the warning tint and the string differ.
     */
    internal val warningCard: @Composable ColumnScope.() -> Unit = {
            Row(
                modifier = Modifier.padding(14.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Icon(
                    imageVector = LucideIcons.triangleAlert,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = QuanemexColors.warning,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = L10n.e2eRecoveryWarning,
                    color = QuanemexColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    /**
     * Button label at 14sp in textPrimary, one step larger than the 13sp card text; the RowScope
     * receiver is unused.
     */
    internal val importText: @Composable RowScope.() -> Unit = {
            Text(
                text = L10n.e2eRecoveryImport,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
            )
        }
    /**
     * Same style as importText, so the two button labels match.
     */
    internal val iHaveSavedText: @Composable RowScope.() -> Unit = {
            Text(
                text = L10n.e2eRecoveryIHaveSaved,
                color = QuanemexColors.textPrimary,
                fontSize = 14.sp,
            )
        }
}
