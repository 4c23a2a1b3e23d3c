package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Shared composable lambdas used by the dictionary section.
 */
object `ComposableSingletons$DictionarySection` {
    /**
     * Reads no state and takes no arguments, so one shared instance serves every caller.
     */
    internal val heardAsPlaceholder: @Composable () -> Unit = {
        Text(
            text = L10n.dictEnterHeardAs,
            color = QuanemexColors.textTertiary,
        )
    }
    /** The RowScope receiver is unused. */
    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.commonClose,
            color = QuanemexColors.textSecondary,
        )
    }
}
