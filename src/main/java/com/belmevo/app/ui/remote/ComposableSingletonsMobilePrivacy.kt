/*
 * Holds reusable composable lambdas for a mobile privacy flow, each rendering one Text. RowScope
 * lambdas fit button content slots, LazyItemScope lambdas fit lazy list items, and plain lambdas
 * fit title or text slots. Labels come from L10n.MobilePrivacy, except the help message, which
 * picks its Chinese or English string from L10n.isZh.
 */
package com.belmevo.app.ui.remote

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

internal object ComposableSingletonsMobilePrivacy {
  internal val helpTitle: @Composable () -> Unit = {
    Text(text = L10n.MobilePrivacy.help)
  }

  /**
   * The language check runs inside the lambda each time it is composed, not once when the object
   * is created.
   */
  internal val helpMessage: @Composable () -> Unit = {
    Text(
      text = if (L10n.isZh) "在电脑上打开 Quanemex，登录与手机相同的账号，并完成电脑端提示的连接设置。" else """Open Quanemex on the computer, sign in to the same account as your phone, and complete the connection setup shown on the computer.""",
    )
  }

  internal val refreshFailedCloseText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.MobilePrivacy.close)
  }

  internal val closeText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.MobilePrivacy.close)
  }

  internal val loginText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.MobilePrivacy.login)
  }

  internal val unavailableItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = L10n.MobilePrivacy.unavailable)
  }

  internal val helpText: @Composable RowScope.() -> Unit = {
    Text(text = L10n.MobilePrivacy.help)
  }

  internal val explanationItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = L10n.MobilePrivacy.explanation,
      color = QuanemexColors.textSecondary,
      fontSize = 14.sp,
    )
  }
}
