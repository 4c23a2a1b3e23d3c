/*
 * Builds the lock-icon info block and two small labels for the support access UI, each stored once
 * as a top-level lambda. The receiver type limits where each can be placed: the info block needs a
 * column-shaped slot, the revoke label needs a row-shaped one, and the hint has no receiver.
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal val supportAccessCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = LucideIcons.lockKeyhole,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = QuanemexColors.accent
        )
        // Alignment.Top, together with this 10dp gap, keeps the icon level with the first line
        // when the description wraps.
        Spacer(Modifier.width(10.dp))
        Text(
            text = L10n.e2eSupportDesc,
            fontSize = 13.sp,
            color = QuanemexColors.textSecondary
        )
    }
}

/**
 * Without a receiver scope this fits any slot typed as a plain composable lambda.
 */
internal val sessionIdHintContent: @Composable () -> Unit = {
    Text(L10n.e2eSupportSessionIdHint, fontSize = 13.sp)
}

/**
 * The icon and text both use the error color explicitly, so they ignore the surrounding content
 * color and show up in the error color.
 */
internal val revokeGrantButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        LucideIcons.trash2,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = QuanemexColors.error
    )
    Spacer(Modifier.width(4.dp))
    Text(L10n.e2eSupportRevokeGrant, fontSize = 13.sp, color = QuanemexColors.error)
}
