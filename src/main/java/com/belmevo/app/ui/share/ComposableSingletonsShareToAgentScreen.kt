package com.belmevo.app.ui.share

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Shared composable lambdas used by ShareToAgentScreen (button labels and section headers).
internal object ComposableSingletonsShareToAgentScreen {
    /**
     * Held as fields of an object so each lambda is created once and keeps the same identity
     * across recompositions.
     */
    val cancelText: @Composable RowScope.() -> Unit = { Text(text = L10n.ShareToAgent.cancel, color = QuanemexColors.textSecondary) }

    /**
     * The LazyItemScope receiver lets this be passed directly as a lazy list item's content.
     */
    val recentSessionsHeader: @Composable LazyItemScope.() -> Unit = { SectionTitle(L10n.ShareToAgent.recentSessions) }

    val newSessionHeader: @Composable LazyItemScope.() -> Unit = { SectionTitle(L10n.ShareToAgent.newSession) }

    /**
     * Renders the same as cancelText but is a separate instance.
     */
    val pickerCancelText: @Composable RowScope.() -> Unit = { Text(text = L10n.ShareToAgent.cancel, color = QuanemexColors.textSecondary) }
}
