/*
 * Supplies text-only button content for the session panels, each choosing Chinese or English from
 * L10n.isZh() when composed, with no state of its own.
 */
package com.belmevo.app.ui.cursor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.util.L10n

/**
 * Renders the same text as cancelTextButtonContent in the review screen, but it is kept as a
 * separate value.
 */
internal val cancelSessionContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "取消" else "Cancel")
}

internal val submitContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "提交" else "Submit")
}

internal val rejectContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "拒绝" else "Reject")
}

internal val approveContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "同意" else "Approve")
}
