/*
 * Provides ready-made composable lambdas that draw localized texts for the quanemex tasks sheet.
 * Four take a RowScope receiver for use as button content, and two are plain lambdas for a delete
 * confirmation title and message. Each is a val on an object, so callers reuse one instance
 * instead of building a new lambda on each recomposition.
 */
package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.belmevo.app.util.L10n

// Shared button labels and dialog texts of the quanemex tasks sheet.
internal object `ComposableSingletons$QuanemexTasksSheet` {
   internal val doneText: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.done,
         color = TaskSheetStyle.link,
         fontWeight = FontWeight.SemiBold
      )
   }

   /**
    * Smaller and lighter than doneText (13 sp, Medium) while keeping the same link color.
    */
   internal val retryText: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.retry,
         color = TaskSheetStyle.link,
         fontSize = 13.sp,
         fontWeight = FontWeight.Medium
      )
   }

   /**
    * Only this label uses the destructive color, which sets it apart from cancelText; cancelText
    * keeps the default Text styling.
    */
   internal val deleteText: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.delete,
         color = TaskSheetStyle.destructive
      )
   }

   internal val cancelText: @Composable RowScope.() -> Unit = {
      Text(L10n.QuickConsole.cancel)
   }

   /**
    * Sized at 17 sp so the title reads above the 14 sp message.
    */
   internal val deleteConfirmTitle: @Composable () -> Unit = {
      Text(
         L10n.QuickConsole.deleteConfirmTitle,
         fontSize = 17.sp
      )
   }

   internal val deleteConfirmMessage: @Composable () -> Unit = {
      Text(
         L10n.QuickConsole.deleteConfirmMessage,
         fontSize = 14.sp
      )
   }
}
