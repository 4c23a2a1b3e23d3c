/*
 * Provides three shared composable lambdas for a session switcher: an empty body, a
 * current-session header row and a no-sessions row. The empty body is a keyed lambda instance. The
 * two rows take a LazyItemScope receiver, so they are declared as plain lambdas instead.
 */
package com.belmevo.app.ui.cc

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Static composable lambdas of CcSessionSwitcher, each registered under its group key.
object `ComposableSingletons$CcSessionSwitcher` {

    /**
     * Draws nothing; the cast is needed because composableLambdaInstance returns a
     * ComposableLambda, not the plain function type declared here.
     */
    internal val emptyContent: @Composable () -> Unit = composableLambdaInstance(
        1045794513,
        false,
        @Composable { }
    ) as @Composable () -> Unit

    /**
     * Full width with tertiary colour at 15 sp, so it reads as a section label rather than a
     * session entry.
     */
    internal val currentSessionHeader: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = L10n.ccCurrentSession,
                modifier = Modifier.fillMaxWidth(),
                color = QuanemexColors.textTertiary,
                fontSize = 15.sp,
            )
        }

    /**
     * The 24 dp top padding separates the centred message from the content above, and 13 sp keeps
     * it smaller than the 15 sp header.
     */
    internal val noSessionsItem: @Composable LazyItemScope.() -> Unit = {
            Text(
                text = L10n.ccNoSessions,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                color = QuanemexColors.textTertiary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
            )
        }
}
