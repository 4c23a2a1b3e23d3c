/*
 * Supplies shared composable lambdas for fixed labels and error messages, each emitting one Text
 * whose string is read from L10n when the lambda runs. As fields of a single object, each lambda
 * is built once and the same instance is reused on every composition.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.theme.QuanemexColors
import com.belmevo.app.util.L10n

public object ComposableSingletonsCodexSessionSwitcher {
  @JvmField
  public val retryLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.retry
    )
  }

  /**
   * The LazyItemScope receiver lets this run only inside a lazy list item, and because
   * fillMaxWidth comes before padding, the 8dp bottom gap sits within the full-width bounds.
   */
  @JvmField
  public val refreshFailedItem: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(
      text = L10n.codexSidebarRefreshFailed,
      modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
      color = QuanemexColors.textSecondary,
      fontSize = 12.sp
    )
  }

  @JvmField
  public val mutationFailedTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.codexSidebarMutationFailed
    )
  }

  @JvmField
  public val mutationFailedText: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.codexSidebarMutationFailedDetail
    )
  }

  @JvmField
  public val okLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.ok
    )
  }
}
