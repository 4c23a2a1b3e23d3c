/*
 * Supplies fixed composable lambdas for the computer-link activity screen: a loading skeleton, an
 * empty-list message, a footer note and a retry label. The ColumnScope skeleton is laid out inside
 * a column, the two LazyItemScope values serve as item bodies in a lazy list, and the RowScope
 * label fills a button's content slot. Secondary notes use the tertiary text color, while the
 * action label uses the accent color.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

// Three placeholder rows separated by dividers.
internal val activitySkeletonRows: @Composable ColumnScope.() -> Unit = {
    repeat(3) { index ->
        if (index > 0) HorizontalDivider(color = QuanemexColors.divider)
        // The index check places dividers only between rows, so three passes give two dividers and
        // none at the top or bottom.
        SkeletonRow()
    }
}

internal val activityEmptyText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = L10n.ComputerLink.activityEmpty,
        color = QuanemexColors.textTertiary,
        fontSize = 13.sp,
    )
}

/**
 * Unlike the empty message, the footer adds 4 dp of side padding and an 18 sp line height for
 * lines that wrap.
 */
internal val activityFooterText: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = L10n.ComputerLink.activityFooter,
        modifier = Modifier.padding(horizontal = 4.dp),
        color = QuanemexColors.textTertiary,
        fontSize = 12.sp,
        lineHeight = 18.sp,
    )
}

internal val activityRetryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = L10n.ComputerLink.retry, color = QuanemexColors.accent, fontWeight = FontWeight.SemiBold)
}
