/*
 * Provides one shared composable lambda, built once, that shows the L10n refresh label as a single
 * Text in a RowScope slot.
 */
package com.belmevo.app.ui.codex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.belmevo.app.util.L10n

public object ComposableSingletonsCodexSubagentDetail {
  @JvmField
  public val refreshLabel: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = L10n.codexObserveRefresh
    )
  }
}
