/*
 * Holds reusable composable slot lambdas for the review screen's buttons and dialog texts. Each
 * one calls L10n.isZh() when it is composed and shows the Chinese or English label, so the
 * language is chosen at composition time rather than fixed when the value is created.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * The RowScope receiver lets this be passed as a button's content slot. The icon's
 * contentDescription is null because the text beside it already names the action, and the 6 dp
 * spacer keeps the two apart.
 */
internal val refreshReviewContent: @Composable RowScope.() -> Unit = {
    Icon(
        LucideIcons.refreshCw,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(if (L10n.isZh()) "刷新审查" else "Refresh review")
}

internal val openPullRequestContent: @Composable RowScope.() -> Unit = {
    Icon(
        LucideIcons.externalLink,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(if (L10n.isZh()) "打开 Pull Request" else "Open pull request")
}

internal val unableToOpenLinkText: @Composable () -> Unit = {
    Text(if (L10n.isZh()) "无法打开链接。" else "Unable to open the link.")
}

internal val okTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "好" else "OK")
}

internal val mergePromptText: @Composable () -> Unit = {
    Text(if (L10n.isZh()) "确认合并这个 Pull Request？" else "Merge this pull request?")
}

/**
 * Tinted with the theme's error colour so that the merge confirmation stands out from the cancel
 * choice.
 */
internal val confirmSquashContent: @Composable RowScope.() -> Unit = {
    Text(
        if (L10n.isZh()) "确认 Squash 合并" else "Confirm squash merge",
        color = QuanemexColors.error,
    )
}

internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "取消" else "Cancel")
}
