/*
 * Keeps shared composable lambdas for one title and three action labels, each a single Text that
 * reads its L10n string when composed.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.util.L10n

public object ComposableSingletonsCodexThreadGoalBar {
  /**
   * With no receiver this fits plain title slots, while the RowScope fields below need a
   * Row-scoped slot such as button content.
   */
  @JvmField
  public val goalEditTitle: @Composable () -> Unit = @Composable {
    Text(
      text = L10n.codexGoalEdit
    )
  }

  @JvmField
  public val saveLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.codexSave
    )
  }

  @JvmField
  public val revertLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.codexGoalRevert
    )
  }

  @JvmField
  public val cancelLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.codexCancel
    )
  }
}
