package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Keeps the default Text color and size, unlike the other labels in this file.
 */
internal val connectRetryButtonText: @Composable RowScope.() -> Unit = { Text(L10n.retry) }

/**
 * White sets approve apart from reject's textSecondary; both are fixed at 14.sp.
 */
internal val approveButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.codexPendingApprove,
        color = Color.White,
        fontSize = 14.sp,
    )
}

internal val rejectButtonText: @Composable RowScope.() -> Unit = {
    Text(
        L10n.codexPendingReject,
        color = QuanemexColors.textSecondary,
        fontSize = 14.sp,
    )
}
