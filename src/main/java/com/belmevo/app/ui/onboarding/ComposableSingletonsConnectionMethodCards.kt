package com.belmevo.app.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object ComposableSingletonsConnectionMethodCardsKt {
  internal val lambda_m1268611024: @Composable RowScope.() -> Unit = {
    Text(L10n.agentTerminalSetup)
  }

  /**
   * The text switches on L10n.isZh instead of coming from L10n, like the other labels in this
   * object.
   */
  internal val lambda_58596784: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh) "查看会话" else "View conversations")
  }

  internal val lambda_63515520: @Composable RowScope.() -> Unit = {
    Text(L10n.addComputer)
  }

  internal val lambda_1072499897: @Composable RowScope.() -> Unit = {
    Text(L10n.retry)
  }

  internal val lambda_1347046281: @Composable RowScope.() -> Unit = {
    Text(L10n.commonClose)
  }

  /**
   * White text on the accent color marks the recommended option.
   */
  internal val lambda_76987338: @Composable () -> Unit = {
    Badge(L10n.onbRecommended, Color.White, QuanemexColors.Accent)
  }

  /**
   * Success-colored text on the same color at 12% alpha, giving a light tint behind the badge.
   */
  internal val lambda_156024193: @Composable () -> Unit = {
    Badge(L10n.cmFree, QuanemexColors.Success, QuanemexColors.Success.copy(alpha = 0.12f))
  }

  /**
   * Identical to the badge above, so the two cards show the free badge the same way.
   */
  internal val lambda_m1995458942: @Composable () -> Unit = {
    Badge(L10n.cmFree, QuanemexColors.Success, QuanemexColors.Success.copy(alpha = 0.12f))
  }

  internal val lambda_1828659685: @Composable RowScope.() -> Unit = {
    Text(L10n.retry)
  }
}
