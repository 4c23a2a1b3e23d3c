/*
 * Provides one reused composable that draws a blank 32 by 24 dp spacer in the header.
 */
package com.belmevo.app.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val headerPlaceholderSpacer: @Composable () -> Unit = {
    Spacer(Modifier.size(width = 32.dp, height = 24.dp))
}
