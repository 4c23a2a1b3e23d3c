package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Shared composable lambdas used by the dictionary section.
 */
object `ComposableSingletons$DictionarySection` {
    /**
     * Reads no state and takes no arguments, so one shared instance serves every caller; the key
     * names its composition group and must stay unique and stable.
     */
    internal val `lambda$831147094`: @Composable () -> Unit = composableLambdaInstance(
        key = 831147094,
        tracked = false,
        block = @Composable {
            Text(
                text = L10n.dictEnterHeardAs,
                color = QuanemexColors.textTertiary,
            )
        }
    ) as @Composable () -> Unit
    /**
     * The RowScope receiver arrives as the block's parameter and is unused; the cast narrows the
     * generic lambda to this receiver type.
     */
    internal val `lambda$2128043753`: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 2128043753,
        tracked = false,
        block = @Composable { _: RowScope ->
            Text(
                text = L10n.commonClose,
                color = QuanemexColors.textSecondary,
            )
        }
    ) as @Composable RowScope.() -> Unit
}
