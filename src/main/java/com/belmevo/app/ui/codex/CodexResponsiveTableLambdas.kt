/*
 * Holds top-level composable lambdas, each rendering one L10n string as Text, for slots that take
 * RowScope content.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.util.L10n

/**
 * A top-level val is built once, so every caller shares this instance.
 */
internal val codexDoneFenceLambda: @Composable RowScope.() -> Unit = {
    Text(L10n.codexDoneFence)
}

internal val codexTableReadLambda: @Composable RowScope.() -> Unit = {
    Text(L10n.codexTableRead)
}

internal val codexTableCompareLambda: @Composable RowScope.() -> Unit = {
    Text(L10n.codexTableCompare)
}
