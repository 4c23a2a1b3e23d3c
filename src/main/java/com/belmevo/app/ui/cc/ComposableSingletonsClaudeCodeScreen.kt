/*
 * Holds the fixed pieces of content that the Claude Code screen passes to Compose slots: three
 * icons, two button labels and two list items. Each lambda reads only L10n strings and
 * QuanemexColors, with no parameters or captured locals, so one shared instance per value stays
 * valid across recompositions. The receiver types show where each one fits: plain lambdas go into
 * icon slots, RowScope ones into button content, and LazyItemScope ones into lazy list items. Only
 * the new-session icon sets a content description.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Lambda-style composable singletons used by [ClaudeCodeScreen].
 *
 * These lambdas don't capture local state, so they are held as shared instances.
 */
internal object ComposableSingletonsClaudeCodeScreen {

    // Back chevron icon
    internal val chevronLeftIcon: @Composable () -> Unit = {
        Icon(LucideIcons.AutoMirrored.chevronLeft, contentDescription = null, tint = QuanemexColors.textSecondary)
    }

    // New-session "+" icon
    internal val newSessionIcon: @Composable () -> Unit = {
        Icon(
            LucideIcons.plus,
            contentDescription = L10n.ccNewSession,
            tint = QuanemexColors.accent,
        )
    }

    // Close X icon
    internal val closeIcon: @Composable () -> Unit = {
        Icon(LucideIcons.x, contentDescription = null, tint = QuanemexColors.textSecondary)
    }

    // "Start here" confirm button label
    internal val startHereText: @Composable RowScope.() -> Unit = {
        Text(L10n.ccStartHere, color = QuanemexColors.accent)
    }

    // "Cancel" dismiss button label
    internal val cancelText: @Composable RowScope.() -> Unit = { Text(L10n.cancel) }

    // Empty-state row when there are no sessions.
    internal val noSessionsItem: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The headline message uses a larger size and the secondary tint, so it reads above
            // the smaller tertiary hint below it.
            Text(L10n.ccNoSessions, color = QuanemexColors.textSecondary, fontSize = 14.sp)
            // Adds a fixed 8dp gap between the two texts, inside the 60dp top padding that lowers
            // the whole block.
            Spacer(modifier = Modifier.height(8.dp))
            // The Column's centering only centers this Text's box, so TextAlign.Center is what
            // keeps each wrapped line of a long hint centered.
            Text(
                L10n.ccSetupHint,
                color = QuanemexColors.textTertiary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
            )
        }
    }

    // Trailing spacer at the end of the sessions list
    internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
        Spacer(modifier = Modifier.height(24.dp))
    }
}
