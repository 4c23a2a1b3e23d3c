package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Static composable lambdas of CCSessionScreen, each registered under its group key.
object `ComposableSingletons$CCSessionScreenKt` {

    /**
     * Keys are fixed group identities and must stay unique. `false` marks each lambda untracked
     * because it captures nothing, so one instance is shared by every call. AutoMirrored makes the
     * chevron flip in right-to-left layouts. Slots with a receiver (RowScope, LazyItemScope) are
     * plain composable lambdas: a keyed instance can't be cast to a receiver's function type.
     */
    internal val chevronLeftIcon: @Composable () -> Unit = composableLambdaInstance(
        609353870,
        false,
        @Composable {
            // A null contentDescription leaves this icon without a label for accessibility
            // services.
            Icon(
                LucideIcons.AutoMirrored.ChevronLeft,
                contentDescription = null,
                tint = QuanemexColors.textSecondary
            )
        }
    ) as @Composable () -> Unit

    /**
     * Fixed 6dp vertical gap emitted as a list item.
     */
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(6.dp)) }

    /**
     * Labels are read from L10n inside the lambda, so they follow the current language at
     * composition time, not at object creation.
     */
    internal val allowOnceText: @Composable RowScope.() -> Unit = { Text(L10n.ccAllowOnce) }

    internal val denyText: @Composable RowScope.() -> Unit = { Text(L10n.ccDenyLabel) }

    /**
     * The label is picked by L10n.isZh() each time it composes; every locale other than Chinese
     * gets the English text.
     */
    internal val otherAnswerText: @Composable () -> Unit = composableLambdaInstance(
        1325034257,
        false,
        @Composable { Text(if (L10n.isZh()) "其他回答" else "Other answer") }
    ) as @Composable () -> Unit

    internal val checkResultText: @Composable RowScope.() -> Unit = { Text(L10n.ccAskCheckResult) }

    internal val submitText: @Composable RowScope.() -> Unit = { Text(L10n.ccSubmit) }

    internal val dismissText: @Composable RowScope.() -> Unit = { Text(L10n.ccAskDismiss) }
}
