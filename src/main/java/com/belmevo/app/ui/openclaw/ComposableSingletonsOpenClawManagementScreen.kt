package com.belmevo.app.ui.openclaw

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belmevo.app.ui.icons.LucideIcons

/** Static composable lambdas shared by the OpenClaw management screen. */
internal object `ComposableSingletons$OpenClawManagementScreen` {
  /**
   * Each lambda captures no state, so a single instance is shared by every use. Labels keep their
   * non-ASCII text as escapes and should be edited as escapes.
   */
  internal val `lambda$870736371`: @Composable () -> Unit = {
      Text("OpenClaw \u7ba1\u7406 / Management")
  }

  /**
   * A null contentDescription marks the icon as decorative, so screen readers skip it. The
   * enclosing control has to supply the label.
   */
  internal val `lambda$-900805997`: @Composable () -> Unit = {
      Icon(LucideIcons.AutoMirrored.ChevronLeft, null)
  }

  internal val `lambda$704554880`: @Composable () -> Unit = {
      Icon(LucideIcons.RefreshCw, null)
  }

  /**
   * The LazyItemScope receiver means this can only be used as item content inside a lazy list.
   */
  internal val `lambda$1837629968`: @Composable LazyItemScope.() -> Unit = {
      Text("Channels / \u9891\u9053", style = MaterialTheme.typography.titleMedium)
  }

  internal val `lambda$32126673`: @Composable LazyItemScope.() -> Unit = {
      Text("MCP servers", style = MaterialTheme.typography.titleMedium)
  }

  internal val `lambda$1173886772`: @Composable LazyItemScope.() -> Unit = {
      Text("\u6682\u65e0 MCP Server / None configured")
  }

  /**
   * Unlike the other icons, this one is described, so the delete action is announced to screen
   * readers.
   */
  internal val `lambda$-24536238`: @Composable () -> Unit = {
      Icon(LucideIcons.Trash2, "Delete")
  }

  /**
   * The RowScope receiver fits button content slots, which places the icon and the text side by
   * side.
   */
  internal val `lambda$-1389014652`: @Composable RowScope.() -> Unit = {
      Icon(LucideIcons.Plus, null)
      Text("\u6dfb\u52a0 MCP / Add MCP")
  }

  internal val `lambda$716087379`: @Composable LazyItemScope.() -> Unit = {
      Text("Notes / \u8bb0\u5fc6\u6587\u4ef6", style = MaterialTheme.typography.titleMedium)
  }

  internal val `lambda$228397297`: @Composable RowScope.() -> Unit = {
      Text("\u7f16\u8f91 / Edit")
  }

  internal val `lambda$-1089415916`: @Composable LazyItemScope.() -> Unit = {
      Text("Voice / \u8bed\u97f3", style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Adds 24 dp of vertical space as a list item of its own.
   */
  internal val `lambda$-405455210`: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(24.dp))
  }

  internal val `lambda$-496911986`: @Composable RowScope.() -> Unit = {
      Text("\u4fdd\u5b58 / Save")
  }

  internal val `lambda$-938050414`: @Composable RowScope.() -> Unit = {
      Text("\u53d6\u6d88 / Cancel")
  }

  internal val `lambda$-133163720`: @Composable () -> Unit = {
      Text("Add MCP server")
  }

  internal val `lambda$-718663737`: @Composable () -> Unit = {
      Text("Name")
  }

  internal val `lambda$-1127326544`: @Composable () -> Unit = {
      Text("Command")
  }

  internal val `lambda$1065310924`: @Composable RowScope.() -> Unit = {
      Text("Add")
  }

  internal val `lambda$-1696239544`: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val `lambda$583951823`: @Composable () -> Unit = {
      Text("Arguments")
  }
}
