/*
 * Supplies fixed content for an agent picker: a white terminal icon, a refresh icon and a 14 sp
 * button label. Each visible or spoken string is passed to remoteCopy as an English and a Chinese
 * form.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons

internal object ComposableSingletonsRemoteAgentPicker {
  /**
   * The size works out to 22 + 3 = 25 dp, and the contentDescription gives screen readers a label
   * for the icon.
   */
  internal val terminalIcon: @Composable () -> Unit = {
    Icon(
      tint = Color.White,
      modifier = Modifier.size(22.dp + 3.dp),
      imageVector = LucideIcons.terminal,
      contentDescription = remoteCopy("Choose an Agent on this computer", "选择这台电脑上的 Agent"),
    )
  }

  internal val refreshIcon: @Composable () -> Unit = {
    Icon(
      imageVector = LucideIcons.refreshCw,
      contentDescription = remoteCopy("Refresh", "刷新"),
    )
  }

  internal val recognizeAgainText: @Composable RowScope.() -> Unit = {
    Text(
      text = remoteCopy("Recognize again", "再次识别"),
      fontSize = 14.sp,
    )
  }
}
