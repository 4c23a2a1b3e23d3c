package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Each value is built once, when this object is first used, so every caller passes the same lambda
 * instance instead of allocating a new one on each recomposition.
 */
internal object ComposableSingletons {
    object CodexSessionScreenKt {
        /**
         * A null content description leaves this icon unlabelled for accessibility services,
         * unlike closeIcon.
         */
        val backIcon: @Composable() (() -> Unit) = {
            Icon(LucideIcons.AutoMirrored.ChevronLeft, null, tint = QuanemexColors.TextSecondary)
        }
        /**
         * The LazyItemScope receiver limits this to lazy list items; it gives a fixed 6 dp gap.
         */
        val spacerItem: @Composable() (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(6.dp))
        }
        val queuedTitle: @Composable() (() -> Unit) = {
            Text(L10n.codexEditQueuedTitle)
        }
        /**
         * RowScope receivers match the content slot of buttons.
         */
        val saveText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexSave)
        }
        val cancelText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexCancel)
        }
        val closeIcon: @Composable() (() -> Unit) = {
            Icon(LucideIcons.X, L10n.commonClose, tint = QuanemexColors.TextSecondary)
        }
        val allowOnceText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexAllowOnce)
        }
        val allowSessionText: @Composable() (RowScope.() -> Unit) = {
            Text("Allow session")
        }
        val denyText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexDenyLabel)
        }
        val submitText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexSubmit)
        }
        val denyOutlinedText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexDenyLabel)
        }
    }
}
