/*
 * Holds fixed composable label lambdas for the computer connection guide's buttons; each lambda
 * reads its text from L10n each time it runs during composition.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.belmevo.app.util.L10n

object ComposableSingletonsComputerConnectionGuideKt {
  /**
   * Picks an inline Chinese or English literal by L10n.isZh instead of reading an L10n property,
   * so any other language shows the English text.
   */
  internal val doneText: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh) "完成" else "Done")
  }

  internal val shareDownloadLinkText: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh) "分享安装链接" else "Share download link")
  }

  internal val downloadComputerAppText: @Composable RowScope.() -> Unit = {
    Text(L10n.downloadComputerApp)
  }

  /**
   * Has no RowScope receiver, unlike its neighbours, so it fits a plain composable slot.
   */
  internal val addComputerText: @Composable () -> Unit = {
    Text(L10n.addComputer)
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(L10n.retry)
  }
}
