/*
 * Reused composable lambdas for the mode picker: a refresh-status label and an empty slot.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

/**
 * Chooses the Chinese or English label each time it is invoked.
 */
internal val refreshStatusButtonContent: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "刷新状态" else "Refresh status")
}

internal val emptyModePickerSlot: @Composable () -> Unit = {
}
