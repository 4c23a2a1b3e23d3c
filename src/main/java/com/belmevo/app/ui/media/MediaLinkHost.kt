package com.belmevo.app.ui.media

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

@Composable
internal fun LinkFailedRetryText() {
    Text(L10n.Media.linkFailedRetry)
}

/**
 * The RowScope receiver means these two can only be called inside a Row.
 */
@Composable
internal fun RowScope.RetryText() {
    Text(L10n.Media.retry)
}

@Composable
internal fun RowScope.CancelText() {
    Text(L10n.Media.cancel)
}
