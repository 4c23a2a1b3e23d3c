/*
 * Holds reusable composable lambdas that supply the titles, messages and button labels for device
 * management dialogs. The RowScope lambdas fit button content slots, and the plain ones fit title
 * or text slots. Most labels come from L10n, but the four matching Device ID texts choose their
 * language inline through L10n.isZh().
 */
package com.belmevo.app.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

object `ComposableSingletons$DeviceManagementSection` {
  internal val okText: @Composable RowScope.() -> Unit = {
    Text(L10n.hwOk, color = QuanemexColors.Accent, fontSize = 13.sp)
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
    Text(L10n.deviceCancel, color = QuanemexColors.TextSecondary)
  }

  /**
   * The language check runs each time this lambda composes, so it follows L10n.isZh() at that
   * moment rather than when the object is created.
   */
  internal val matchingDeviceIdTitle: @Composable () -> Unit = {
    Text(if (L10n.isZh()) "\u53d1\u73b0\u76f8\u540c\u8bbe\u5907\u7f16\u53f7" else "Matching Device ID Found")
  }

  internal val matchingDeviceIdMessage: @Composable () -> Unit = {
    Text(if (L10n.isZh()) "\u53e6\u4e00\u53f0\u914d\u4ef6\u62a5\u544a\u4e86\u76f8\u540c\u7684 Device ID\u3002\u8bf7\u9009\u62e9\u5171\u4eab\u5df2\u6709\u540d\u79f0\u548c\u5907\u6ce8\uff0c\u6216\u4e3a\u672c\u673a\u4fdd\u7559\u72ec\u7acb\u8bb0\u5f55\u3002" else "Another accessory reports the same Device ID. Link its existing name and notes, or keep a separate account record.")
  }

  /**
   * The two choices that follow, linking the existing record or keeping a separate one, are the
   * options named in matchingDeviceIdMessage.
   */
  internal val linkExistingText: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "\u5173\u8054\u5df2\u6709\u4fe1\u606f" else "Link Existing")
  }

  internal val keepSeparateText: @Composable RowScope.() -> Unit = {
    Text(if (L10n.isZh()) "\u4fdd\u7559\u4e3a\u72ec\u7acb\u8bbe\u5907" else "Keep Separate")
  }

  internal val retryText: @Composable RowScope.() -> Unit = {
    Text(L10n.retry, color = QuanemexColors.Accent)
  }

  internal val forgetConfirmTitle: @Composable () -> Unit = { Text(L10n.deviceForgetConfirmTitle) }

  internal val forgetConfirmMessage: @Composable () -> Unit = { Text(L10n.deviceForgetConfirmMessage) }

  /**
   * The error tint sets this confirm label apart from the accent-tinted OK and retry labels.
   */
  internal val forgetText: @Composable RowScope.() -> Unit = {
    Text(L10n.deviceForget, color = QuanemexColors.Error)
  }
}
