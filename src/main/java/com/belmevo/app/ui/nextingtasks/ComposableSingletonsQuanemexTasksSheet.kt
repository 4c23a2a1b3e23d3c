package com.belmevo.app.ui.nextingtasks

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.belmevo.app.util.L10n

// Shared button labels and dialog texts of the quanemex tasks sheet.
internal object `ComposableSingletons$QuanemexTasksSheet` {
   /**
    * Done is the only label in this sheet set at semibold weight.
    */
   internal val `lambda$40042857`: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.done,
         color = TaskSheetStyle.link,
         fontWeight = FontWeight.SemiBold
      )
   }

   /**
    * Retry fixes its size at 13 sp, while the other labels keep the ambient size.
    */
   internal val `lambda$1398612940`: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.retry,
         color = TaskSheetStyle.link,
         fontSize = 13.sp,
         fontWeight = FontWeight.Medium
      )
   }

   /**
    * Delete takes the destructive colour, while cancel keeps the default.
    */
   internal val `lambda$-1457120132`: @Composable RowScope.() -> Unit = {
      Text(
         L10n.QuickConsole.delete,
         color = TaskSheetStyle.destructive
      )
   }

   internal val `lambda$-53250946`: @Composable RowScope.() -> Unit = {
      Text(L10n.QuickConsole.cancel)
   }

   /**
    * The 17 sp title sits above the 14 sp confirmation message.
    */
   internal val `lambda$1799503107`: @Composable () -> Unit = {
      Text(
         L10n.QuickConsole.deleteConfirmTitle,
         fontSize = 17.sp
      )
   }

   internal val `lambda$-1793529596`: @Composable () -> Unit = {
      Text(
         L10n.QuickConsole.deleteConfirmMessage,
         fontSize = 14.sp
      )
   }
}
