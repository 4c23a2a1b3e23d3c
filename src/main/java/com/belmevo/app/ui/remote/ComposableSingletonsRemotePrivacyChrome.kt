/*
 * Defines two button labels for privacy controls: a 13 sp semibold Undo in a fixed ARGB color, and
 * a semibold Done. Both pass English and Chinese strings to remoteCopy.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsRemotePrivacyChrome {
  internal val undoText: @Composable RowScope.() -> Unit = {
    Text(
      text = remoteCopy("Undo", "撤销"),
      color = Color(0xFF64D2FF),
      fontSize = 13.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }

  internal val doneText: @Composable RowScope.() -> Unit = {
    Text(
      text = remoteCopy("Done", "完成"),
      fontWeight = FontWeight.SemiBold,
    )
  }
}
