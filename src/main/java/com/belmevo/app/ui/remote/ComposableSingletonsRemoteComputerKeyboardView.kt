/*
 * Provides the close icon for a remote computer keyboard view: a white x at 0.86 alpha, sized 13 +
 * 2 = 15 dp, whose description is Chinese or English depending on L10n.isZh.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

internal object ComposableSingletonsRemoteComputerKeyboardView {
  internal val closeIcon: @Composable () -> Unit = {
    Icon(
      tint = Color.White.copy(alpha = 0.86f),
      modifier = Modifier.size(13.dp + 2.dp),
      imageVector = LucideIcons.x,
      contentDescription = if (L10n.isZh) "收起键盘" else """Hide Keyboard""",
    )
  }
}
