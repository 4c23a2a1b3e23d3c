/*
 * Holds fixed Compose lambdas for a management screen: its title, icons, list section headers,
 * button contents and the labels of an add form. Each one is a val of a Kotlin object, so it is
 * built once on first access and the same instance can be passed on every recomposition. The
 * receiver type sets where each one fits: a plain lambda for title, icon and label slots,
 * LazyItemScope for lazy list items, and RowScope for button content. None takes parameters, so
 * what they show depends only on the theme.
 */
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
  internal val managementTitle: @Composable () -> Unit = {
      Text("OpenClaw \u7ba1\u7406 / Management")
  }

  /**
   * A null content description marks the icon as decorative, so screen readers skip it.
   */
  internal val backIcon: @Composable () -> Unit = {
      Icon(LucideIcons.AutoMirrored.ChevronLeft, null)
  }

  internal val refreshIcon: @Composable () -> Unit = {
      Icon(LucideIcons.RefreshCw, null)
  }

  internal val channelsHeader: @Composable LazyItemScope.() -> Unit = {
      Text("Channels / \u9891\u9053", style = MaterialTheme.typography.titleMedium)
  }

  internal val mcpServersHeader: @Composable LazyItemScope.() -> Unit = {
      Text("MCP servers", style = MaterialTheme.typography.titleMedium)
  }

  internal val noMcpServersItem: @Composable LazyItemScope.() -> Unit = {
      Text("\u6682\u65e0 MCP Server / None configured")
  }

  /**
   * Unlike the other icons, this one passes "Delete" as its content description, so screen readers
   * announce it.
   */
  internal val deleteIcon: @Composable () -> Unit = {
      Icon(LucideIcons.Trash2, "Delete")
  }

  /**
   * With a RowScope receiver, the icon and text are laid out side by side in the button's row.
   */
  internal val addMcpContent: @Composable RowScope.() -> Unit = {
      Icon(LucideIcons.Plus, null)
      Text("\u6dfb\u52a0 MCP / Add MCP")
  }

  internal val notesHeader: @Composable LazyItemScope.() -> Unit = {
      Text("Notes / \u8bb0\u5fc6\u6587\u4ef6", style = MaterialTheme.typography.titleMedium)
  }

  internal val editText: @Composable RowScope.() -> Unit = {
      Text("\u7f16\u8f91 / Edit")
  }

  internal val voiceHeader: @Composable LazyItemScope.() -> Unit = {
      Text("Voice / \u8bed\u97f3", style = MaterialTheme.typography.titleMedium)
  }

  /**
   * Adds a fixed 24 dp vertical gap as a list item and draws nothing.
   */
  internal val spacerItem: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(24.dp))
  }

  internal val saveText: @Composable RowScope.() -> Unit = {
      Text("\u4fdd\u5b58 / Save")
  }

  internal val cancelText: @Composable RowScope.() -> Unit = {
      Text("\u53d6\u6d88 / Cancel")
  }

  internal val addMcpServerTitle: @Composable () -> Unit = {
      Text("Add MCP server")
  }

  /**
   * Plain lambdas like this one fit label slots that take no receiver.
   */
  internal val nameLabel: @Composable () -> Unit = {
      Text("Name")
  }

  internal val commandLabel: @Composable () -> Unit = {
      Text("Command")
  }

  internal val addText: @Composable RowScope.() -> Unit = {
      Text("Add")
  }

  /**
   * This shows English text only, so it differs from cancelText, which has escaped text before the
   * slash.
   */
  internal val addCancelText: @Composable RowScope.() -> Unit = {
      Text("Cancel")
  }

  internal val argumentsLabel: @Composable () -> Unit = {
      Text("Arguments")
  }
}
