/*
 * Keeps two shared icon lambdas for the debug log view: an accent-tinted chevron labelled
 * L10n.back, and an error-tinted trash icon labelled L10n.debugLogClear.
 */
package com.belmevo.app.ui.settings

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object `ComposableSingletons$DebugLogView` {
  internal val backIcon: @Composable () -> Unit = {
    Icon(LucideIcons.ChevronLeft, L10n.back, tint = QuanemexColors.Accent)
  }

  internal val clearIcon: @Composable () -> Unit = {
    Icon(LucideIcons.Trash2, L10n.debugLogClear, tint = QuanemexColors.Error)
  }
}
