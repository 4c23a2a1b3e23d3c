/*
 * Provides composable slots for the OpenClaw guide: a Mac scheme block, plus the title, pair and
 * cancel labels and code placeholder of a pairing dialog, each colored from QuanemexColors.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object ComposableSingletonsMyOpenClawGuideScreenKt {
  /**
   * Emits SchemeHeader and the description as two siblings with no wrapping layout, so the
   * caller's container arranges them.
   */
  internal val macSchemeContent: @Composable () -> Unit = {
    SchemeHeader(3, L10n.ocgSchemeMacTitle, false)
    Text(L10n.ocgSchemeMacDesc, color = QuanemexColors.TextTertiary, fontSize = 12.sp)
  }

  /**
   * The six zeros are a literal rather than localized text, and the monospace font gives each
   * digit the same width.
   */
  internal val pairCodePlaceholder: @Composable () -> Unit = {
    Text("000000", fontFamily = FontFamily.Monospace)
  }

  internal val pairText: @Composable RowScope.() -> Unit = {
    Text(L10n.ocgPairDialogPair, color = QuanemexColors.Accent)
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(L10n.ocgPairDialogCancel, color = QuanemexColors.TextSecondary)
  }

  internal val pairDialogTitle: @Composable () -> Unit = {
    Text(L10n.ocgPairDialogTitle, color = QuanemexColors.TextPrimary)
  }
}
