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

    val lambda1799440863: @Composable () -> Unit = {
        Text("\u65f6\u95f4\u6216\u95f4\u9694 / At or every")
    }

    val lambdaMinus992594680: @Composable () -> Unit = {
        Text("\u65b0\u5efa\u5b9a\u65f6\u4efb\u52a1 / New task")
    }

    /**
     * The RowScope receiver lets this be passed directly to a slot that lays content out in a row,
     * such as a button's content.
     */
    val lambda906366364: @Composable RowScope.() -> Unit = {
        Text("\u521b\u5efa / Create")
    }

    /**
     * A null content description keeps this icon out of accessibility announcements.
     */
    val lambda1377063788: @Composable () -> Unit = {
        Icon(LucideIcons.AutoMirrored.ChevronLeft, null)
    }

    val lambdaMinus1759259956: @Composable () -> Unit = {
        Text("\u5b9a\u65f6\u4efb\u52a1 / Scheduled tasks")
    }

    val lambdaMinus501135913: @Composable () -> Unit = {
        Text("\u540d\u79f0 / Name")
    }

    /**
     * The LazyItemScope receiver lets this header be emitted as an item of a lazy list. The 8 dp
     * top padding separates it from the item above.
     */
    val lambda1177491779: @Composable LazyItemScope.() -> Unit = {
        Text(
            "\u8fd0\u884c\u5386\u53f2 / Run history",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.titleMedium
        )
    }

    /**
     * Unlike the null-described icons, this one gives screen readers a label.
     */
    val lambda1294997865: @Composable () -> Unit = {
        Icon(LucideIcons.Trash2, "Delete")
    }

    val lambda233203458: @Composable () -> Unit = {
        Icon(LucideIcons.Plus, null)
    }

    val lambdaMinus1947128808: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88 / Cancel")
    }

    val lambdaMinus1072545486: @Composable () -> Unit = {
        Icon(LucideIcons.Play, "Run")
    }

    val lambdaMinus1458409856: @Composable () -> Unit = {
        Text("\u5185\u5bb9 / Message")
    }

    val lambda2012583705: @Composable () -> Unit = {
        Icon(LucideIcons.RefreshCw, null)
    }
}
