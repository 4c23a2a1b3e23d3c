/*
 * Holds composable lambdas as fixed values on a singleton object, so the cron screen reuses the
 * same instances for its titles, labels, button contents and icons. Text lambdas show a fixed
 * string with an English part after the slash; icon lambdas draw a LucideIcons vector.
 */
package com.belmevo.app.ui.cron

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.belmevo.app.ui.icons.LucideIcons

// Shared composable lambdas used by the cron screen (titles, icons, form labels and buttons).
internal object ComposableSingletonsCronScreenKt {

    val scheduleLabel: @Composable () -> Unit = {
        Text("\u65f6\u95f4\u6216\u95f4\u9694 / At or every")
    }

    val newTaskTitle: @Composable () -> Unit = {
        Text("\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1 / New task")
    }

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed there directly.
     */
    val createText: @Composable RowScope.() -> Unit = {
        Text("\u521b\u5efa / Create")
    }

    /**
     * A null content description means the icon itself adds no spoken label for accessibility
     * services.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(LucideIcons.AutoMirrored.ChevronLeft, null)
    }

    val scheduledTasksTitle: @Composable () -> Unit = {
        Text("\u5b9a\u65f6\u4efb\u52a1 / Scheduled tasks")
    }

    val nameLabel: @Composable () -> Unit = {
        Text("\u540d\u79f0 / Name")
    }

    /**
     * The LazyItemScope receiver lets this serve as a lazy list item body; the 8 dp top padding
     * separates it from the items above.
     */
    val runHistoryHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u8fd0\u884c\u5386\u53f2 / Run history",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Unlike the other icons, delete and run carry a content description for screen readers.
     */
    val deleteIcon: @Composable () -> Unit = {
        Icon(LucideIcons.Trash2, "Delete")
    }

    val addIcon: @Composable () -> Unit = {
        Icon(LucideIcons.Plus, null)
    }

    val cancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88 / Cancel")
    }

    val runIcon: @Composable () -> Unit = {
        Icon(LucideIcons.Play, "Run")
    }

    val messageLabel: @Composable () -> Unit = {
        Text("\u5185\u5bb9 / Message")
    }

    val refreshIcon: @Composable () -> Unit = {
        Icon(LucideIcons.RefreshCw, null)
    }
}
