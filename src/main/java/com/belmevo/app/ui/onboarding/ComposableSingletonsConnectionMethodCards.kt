/*
 * Supplies reusable composable slots for the connection method cards. Most are button labels that
 * take a RowScope receiver and read L10n when they run. The rest are badges that pass a localized
 * label and two colors to Badge.
 */
package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object ComposableSingletonsConnectionMethodCardsKt {
  internal val agentTerminalSetupText: @Composable RowScope.() -> Unit = {
    Text(L10n.agentTerminalSetup)
  }

  /**
   * Like the other isZh switches, this falls back to the English literal for every non-Chinese
   * locale.
   */
  internal val viewConversationsText: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh) "查看会话" else "View conversations")
  }

  internal val addComputerText: @Composable RowScope.() -> Unit = {
    Text(L10n.addComputer)
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(L10n.retry)
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(L10n.commonClose)
  }

  internal val recommendedBadge: @Composable () -> Unit = {
    Badge(L10n.onbRecommended, Color.White, QuanemexColors.Accent)
  }

  /**
   * Has the same arguments as hermesFreeBadge, but the two are separate fields, so editing one
   * leaves the other as it is. The second color is the success color at 12 percent opacity.
   */
  internal val openClawFreeBadge: @Composable () -> Unit = {
    Badge(L10n.cmFree, QuanemexColors.Success, QuanemexColors.Success.copy(alpha = 0.12f))
  }

  internal val hermesFreeBadge: @Composable () -> Unit = {
    Badge(L10n.cmFree, QuanemexColors.Success, QuanemexColors.Success.copy(alpha = 0.12f))
  }

  /**
   * Renders the same label as retryText and exists as its own field.
   */
  internal val secondRetryText: @Composable RowScope.() -> Unit = {
    Text(L10n.retry)
  }
}
