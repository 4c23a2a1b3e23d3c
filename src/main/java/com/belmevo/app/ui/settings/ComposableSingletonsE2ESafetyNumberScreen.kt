/*
 * Holds three reusable pieces of Compose content: an info block with a lock icon beside the safety
 * number description, and two button labels. Each top-level val keeps one lambda instance that
 * every caller shares. The receiver type decides where each piece can go: ColumnScope content
 * needs a column-shaped slot, and RowScope content needs a row-shaped slot such as a button's.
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

internal val safetyNumberCardContent: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The null contentDescription makes the icon decorative, so screen readers announce only
        // the text.
        Icon(
            imageVector = LucideIcons.lockKeyhole,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = QuanemexColors.accent
        )
        Spacer(Modifier.width(10.dp))
        Text(
            text = L10n.e2eSafetyNumberDesc,
            fontSize = 13.sp,
            color = QuanemexColors.textSecondary
        )
    }
}

/**
 * No tint or color is set, so both children take the content color the enclosing button supplies.
 */
internal val verifiedButtonContent: @Composable RowScope.() -> Unit = {
    Icon(LucideIcons.shieldCheck, null, Modifier.size(16.dp))
    Spacer(Modifier.width(8.dp))
    Text(L10n.e2eSafetyNumberMarkVerified, fontSize = 14.sp)
}

internal val verifiedOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Text(L10n.e2eSafetyNumberVerified, fontSize = 14.sp)
}
