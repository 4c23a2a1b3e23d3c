/*
 * Holds ready-made composable lambdas as vals on nested singleton objects, grouped by the screen
 * or rendering area that draws them. Each val is built once, when its object is first accessed, so
 * a caller passing it as a slot gets the same lambda instance on every recomposition. The lambdas
 * only render text or icons. Any language choice or L10n lookup happens inside the lambda body, so
 * it is read each time the lambda is composed rather than fixed when the object is created.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Provides access to @Composable component content as singletons.
 */
object ComposableSingletons {

    /** Cached composable lambdas for CodexFilePreviewScreen */
    object CodexFilePreviewScreen {
        /**
         * Chooses Chinese or English with L10n.isZh() at composition time, so a language switch
         * shows up the next time this lambda recomposes.
         */
        val `reloadPreviewText`: @Composable () -> Unit = {
            Text(
                if (L10n.isZh()) "重新加载预览？" else "Reload preview?"
            )
        }

        val `resetNoticeText`: @Composable () -> Unit = {
            Text(
                if (L10n.isZh()) "页面里的临时操作会重置。" else "Temporary page interactions will reset."
            )
        }

        /**
         * The RowScope receiver matches the content slot of Material 3 buttons, so this can be
         * passed directly as button content; the body never uses the receiver.
         */
        val `reloadButton`: @Composable RowScope.() -> Unit = {
            Text(
                if (L10n.isZh()) "重新加载" else "Reload"
            )
        }

        val `cancelButton`: @Composable RowScope.() -> Unit = {
            Text(
                if (L10n.isZh()) "取消" else "Cancel"
            )
        }

        /**
         * The content description comes from L10n, so screen readers get the localized label, and
         * the tint draws the icon in the secondary text color.
         */
        val `copyIcon`: @Composable () -> Unit = {
            Icon(
                imageVector = LucideIcons.copy,
                contentDescription = L10n.codexFilePreviewCopy,
                tint = QuanemexColors.textSecondary
            )
        }

        /**
         * Unlike the copy and refresh icons, this label is picked inline with isZh() rather than
         * read from an L10n property.
         */
        val `shareIcon`: @Composable () -> Unit = {
            Icon(
                imageVector = LucideIcons.share2,
                contentDescription = if (L10n.isZh()) "分享" else "Share",
                tint = QuanemexColors.textSecondary
            )
        }

        val `refreshIcon`: @Composable () -> Unit = {
            Icon(
                imageVector = LucideIcons.refreshCw,
                contentDescription = L10n.codexFilePreviewRefresh,
                tint = QuanemexColors.textSecondary
            )
        }
    }

    /** Cached composable lambdas for TUI rendering composables */
    object CodexRendering {
        val `showMoreButton`: @Composable RowScope.() -> Unit = {
            ReadingText(if (L10n.isZh()) "展开更多" else "Show more", color = CodexTUITheme.accent)
        }

        /**
         * Dim variant of the delete label; all the delivery labels share the 11 sp semibold style
         * and differ only in text and color.
         */
        val `deliveryDeleteDimButton`: @Composable RowScope.() -> Unit = {
            ReadingText(
                L10n.codexDeliveryDelete,
                color = CodexTUITheme.dim,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        val `deliveryRetryRedButton`: @Composable RowScope.() -> Unit = {
            ReadingText(
                L10n.codexDeliveryRetry,
                color = CodexTUITheme.red,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        val `deliveryDeleteRedButton`: @Composable RowScope.() -> Unit = {
            ReadingText(
                L10n.codexDeliveryDelete,
                color = CodexTUITheme.red,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        /**
         * Draws exactly the same as deliveryDeleteRedButton, with the same text, color, size and
         * weight.
         */
        val `deliveryDeleteRedButtonAlt`: @Composable RowScope.() -> Unit = {
            ReadingText(
                L10n.codexDeliveryDelete,
                color = CodexTUITheme.red,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        /**
         * Passes only the text, so ReadingText's default color and size apply.
         */
        val `doneFenceButton`: @Composable RowScope.() -> Unit = {
            ReadingText(L10n.codexDoneFence)
        }
    }

    object CodexSessionScreen {
        /**
         * The null content description leaves this icon without a screen reader label.
         */
        val backIcon: @Composable() (() -> Unit) = {
            Icon(LucideIcons.AutoMirrored.ChevronLeft, null, tint = QuanemexColors.TextSecondary)
        }
        /**
         * The LazyItemScope receiver lets this serve as a lazy list item's content, adding a 6 dp
         * gap.
         */
        val spacerItem: @Composable() (LazyItemScope.() -> Unit) = {
            Spacer(Modifier.height(6.dp))
        }
        val queuedTitle: @Composable() (() -> Unit) = {
            Text(L10n.codexEditQueuedTitle)
        }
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
        /**
         * This label is a literal English string, so it reads the same whatever isZh() returns.
         */
        val allowSessionText: @Composable() (RowScope.() -> Unit) = {
            Text("Allow session")
        }
        val denyText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexDenyLabel)
        }
        val submitText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexSubmit)
        }
        /**
         * Renders the same text as denyText.
         */
        val denyOutlinedText: @Composable() (RowScope.() -> Unit) = {
            Text(L10n.codexDenyLabel)
        }
    }
}
