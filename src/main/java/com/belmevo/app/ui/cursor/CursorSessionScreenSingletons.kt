/*
 * Top-level composable lambdas for the cursor session screen: button labels, a search hint,
 * lazy-list items and a card body. Each is a single stored instance that every caller passes as
 * slot content. Text is read from L10n when the lambda composes, so it follows the current
 * language on each recomposition. unsupportedNoticeItem uses unsupportedNoticeCardContent as its
 * Card body.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.chat.ReadingText
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal val learnMoreButtonLabel: @Composable RowScope.() -> Unit = {
    ReadingText(L10n.cursorContinuationLearnMore, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

internal val alreadyKnowButtonLabel: @Composable RowScope.() -> Unit = {
    ReadingText(L10n.cursorContinuationAlreadyKnow, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
}

internal val searchModelsText: @Composable () -> Unit = { ReadingText(L10n.cursorSearchModels) }

/**
 * CursorHistoryFailurePolicy builds the notice text, and L10n.isZh() tells it whether Chinese is
 * active. The notice spans the item's full width with 10dp above and below.
 */
internal val sourceMissingNoticeItem: @Composable LazyItemScope.() -> Unit = {
    ReadingText(
        CursorHistoryFailurePolicy.sourceMissingNotice(L10n.isZh()),
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 10.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 12.sp,
    )
}

internal val deliveryCheckLabel: @Composable RowScope.() -> Unit = {
    ReadingText(L10n.cursorDeliveryCheck)
}

/**
 * Chooses between two inline strings with L10n.isZh() instead of using an L10n entry; the 12dp
 * padding sits inside the card.
 */
internal val unsupportedNoticeCardContent: @Composable ColumnScope.() -> Unit = {
    ReadingText(
        if (L10n.isZh()) "当前执行会话尚不支持在手机处理此请求。" else "This execution session does not yet support handling this request on the phone.",
        modifier = Modifier.padding(12.dp),
        color = QuanemexColors.textSecondary,
    )
}

/**
 * Full-width card with 8dp vertical gap that reuses the shared content above.
 */
internal val unsupportedNoticeItem: @Composable LazyItemScope.() -> Unit = {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 8.dp),
        content = unsupportedNoticeCardContent,
    )
}

/**
 * Picks the label inline with L10n.isZh(), like the unsupported notice.
 */
internal val reviewChangesButtonLabel: @Composable RowScope.() -> Unit = {
    ReadingText(if (L10n.isZh()) "审查变更" else "Review changes")
}

/**
 * Lazy-list item holding only a 1dp-high spacer.
 */
internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(1.dp))
}
