/*
 * Holds Compose content lambdas as object fields, so each is created once and callers can pass the
 * same instance to buttons and lazy list items; most render localized text through ReadingText,
 * one renders a spacer.
 */
package com.belmevo.app.ui.computer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object ComputerChatScreenLambdas {

    /**
     * Picks the label during composition from L10n.isZh(), giving Chinese or English, instead of
     * reading an L10n string field.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        ReadingText(if (L10n.isZh()) "重试" else "Retry")
    }

    val managePaymentLabel: @Composable RowScope.() -> Unit = { ReadingText(L10n.managePayment) }

    val activityWorkingText: @Composable LazyItemScope.() -> Unit = {
        ReadingText(L10n.activityWorking, fontSize = 13.sp, color = QuanemexColors.textSecondary)
    }

    /**
     * A spacer 1 dp tall, used as a lazy list item.
     */
    val workingSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(1f.dp)) }

    val computerCopyFullTextLabel: @Composable RowScope.() -> Unit = {
        ReadingText(L10n.computerCopyFullText, fontSize = 12.sp)
    }

    /**
     * Renders the same text as managePaymentLabel, but as a separate lambda instance.
     */
    val managePaymentLabelCopy: @Composable RowScope.() -> Unit = { ReadingText(L10n.managePayment) }

    /**
     * Uses 15 sp semibold, larger and heavier than the 12 and 13 sp labels in this object.
     */
    val computerDownloadButtonText: @Composable RowScope.() -> Unit = {
        ReadingText(L10n.computerDownload, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}
