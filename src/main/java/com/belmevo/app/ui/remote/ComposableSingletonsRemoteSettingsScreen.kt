/*
 * Collects content lambdas for a remote computer settings screen: a back icon, a computer name
 * label, save, remove and cancel button labels, and the title of a removal dialog. RowScope
 * lambdas fit button slots, and plain ones fit icon, label or title slots. The theme accent colors
 * the back icon and the save label, and the error color marks the short Remove label. The remove
 * strings pick Chinese or English inline from L10n.isZh, while the other labels come from L10n
 * properties.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object ComposableSingletonsRemoteSettingsScreen {
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      tint = QuanemexColors.accent,
      imageVector = LucideIcons.AutoMirrored.chevronLeft,
      contentDescription = L10n.back,
    )
  }

  internal val computerNameLabel: @Composable () -> Unit = {
    Text(text = L10n.remoteComputerName)
  }

  internal val saveNameText: @Composable RowScope.() -> Unit = {
    Text(
      text = L10n.remoteSaveName,
      color = QuanemexColors.accent,
    )
  }

  internal val removeComputerText: @Composable RowScope.() -> Unit = {
    Text(text = if (L10n.isZh) "移除这台电脑" else """Remove This computer""")
  }

  internal val removeText: @Composable RowScope.() -> Unit = {
    Text(
      text = if (L10n.isZh) "移除" else """Remove""",
      color = QuanemexColors.error,
    )
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.cancel)
  }

  internal val removeComputerTitle: @Composable () -> Unit = {
    Text(text = if (L10n.isZh) "移除这台电脑？" else """Remove this computer?""")
  }
}
