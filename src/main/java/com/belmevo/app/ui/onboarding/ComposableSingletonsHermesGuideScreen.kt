/*
 * Holds one placeholder composable that draws L10n.hgCodePlaceholder in an 18 sp monospace font,
 * centered across the full width.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.belmevo.app.util.L10n

object ComposableSingletonsHermesGuideScreenKt {
  /**
   * fillMaxWidth is what lets TextAlign.Center center the text within the slot's width rather than
   * within the text's own width.
   */
  internal val codePlaceholder: @Composable () -> Unit = {
    Text(
      L10n.hgCodePlaceholder,
      modifier = Modifier.fillMaxWidth(),
      fontSize = 18.sp,
      fontFamily = FontFamily.Monospace,
      textAlign = TextAlign.Center,
    )
  }
}
