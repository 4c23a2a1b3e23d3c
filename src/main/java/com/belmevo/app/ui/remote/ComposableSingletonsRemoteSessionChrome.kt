/*
 * Provides chrome content for a remote session: a white terminal icon with a screen reader
 * description, and a semibold 15 sp Try Again label for a button row. Both strings are passed to
 * remoteCopy in English and Chinese.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.icons.LucideIcons

internal object ComposableSingletonsRemoteSessionChrome {
  internal val terminalIcon: @Composable () -> Unit = {
    Icon(
      tint = Color.White,
      imageVector = LucideIcons.terminal,
      contentDescription = remoteCopy("Terminal", "远程终端"),
    )
  }

  internal val tryAgainText: @Composable RowScope.() -> Unit = {
    Text(
      text = remoteCopy("Try Again", "重新连接"),
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
    )
  }
}
