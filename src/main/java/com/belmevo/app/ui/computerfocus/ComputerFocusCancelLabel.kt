package com.belmevo.app.ui.computerfocus

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n

/** Cancel label for a button row. */
internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(
        L10n.ComputerFocusHint.cancel,
        fontSize = 15.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
