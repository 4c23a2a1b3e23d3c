/*
 * Holds one shared composable lambda that draws the rating prompt's localized "later" label in the
 * secondary text color, for any RowScope content slot.
 */
package com.belmevo.app.ui.rating

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

/**
 * Being an object val, the lambda is created once and every read returns that same instance.
 */
internal object AppRatingPromptSheetLambdas {
    // Label of the rating prompt's "later" text button.
    val lambda: @Composable RowScope.() -> Unit = {
        Text(L10n.appRatingLater, color = QuanemexColors.textSecondary)
    }
}
