/*
 * Supplies shared composable lambdas for the quick console: two icons, a hint meant as a lazy list
 * item, three RowScope button labels and a two-line header. Most texts go through consoleText with
 * a Chinese and an English variant, while the close icon's description comes from L10n. Secondary
 * texts and icons use the secondary color, and labels use ink.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belmevo.app.ui.icons.LucideIcons
import com.belmevo.app.util.L10n

// Shared icons, hints and button labels of the quick console.
internal object `ComposableSingletons$QuickConsole` {
   /**
    * The second argument is the icon's content description for accessibility, also chosen through
    * consoleText.
    */
   internal val refreshIcon: @Composable () -> Unit = {
      Icon(
         LucideIcons.RefreshCw,
         consoleText("刷新", "Refresh"),
         tint = secondary
      )
   }

   internal val closeIcon: @Composable () -> Unit = {
      Icon(
         LucideIcons.X,
         L10n.QuickConsole.close,
         tint = secondary
      )
   }

   /**
    * The LazyItemScope receiver lets this be emitted as an item of a lazy list, where 10 dp of
    * vertical padding separates it from neighboring rows.
    */
   internal val followHintItem: @Composable LazyItemScope.() -> Unit = {
      val hint = consoleText(
         "选择已观察到的单项任务；关注不会包含同一会话的后续任务。", "Follow an observed task. Future turns in the same conversation are not included."
      )
      Text(
         hint,
         modifier = Modifier.padding(vertical = 10.dp),
         color = secondary,
         fontSize = 12.sp
      )
   }

   internal val gotItText: @Composable RowScope.() -> Unit = {
      Text(
         consoleText("知道了", "Got it"),
         color = ink
      )
   }

   internal val conversationText: @Composable RowScope.() -> Unit = {
      Text(
         consoleText("原会话", "Conversation"),
         color = ink
      )
   }

   internal val loadMoreText: @Composable RowScope.() -> Unit = {
      Text(
         consoleText("加载更多", "Load more"),
         color = ink
      )
   }

   /**
    * Stacks a back link in ink over a smaller 11 sp subtitle in the secondary color, inside 14 dp
    * horizontal and 8 dp vertical padding.
    */
   internal val backToInboxHeader: @Composable () -> Unit = {
      Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp)) {
         Text(
            consoleText("‹ 返回收件箱", "‹ Back to inbox"),
            color = ink
         )
         Text(
            consoleText("原会话 · 暂未定位具体回合", "Conversation · Exact turn not located"),
            color = secondary,
            fontSize = 11.sp
         )
      }
   }
}
