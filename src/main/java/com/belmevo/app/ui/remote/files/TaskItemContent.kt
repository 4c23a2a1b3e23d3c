/*
 * Renders one transfer task row for a lazy list. invoke looks up the task at the index and
 * forwards it to TaskRow with the context, engine, pause capability and the stop, low-version and
 * removal callbacks.
 */
package com.belmevo.app.ui.remote.files

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class TaskItemContent(
    private val items: List<RemoteFileTask>,
    private val context: Context,
    private val engine: RemoteFileTaskEngine,
    private val canPause: Boolean,
    private val onStop: (RemoteFileTask) -> Unit,
    private val onLowVersion: () -> Unit,
    private val onRemoved: () -> Unit,
) {
    @Composable operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val task = items[index]
        TaskRow(
            context = context,
            engine = engine,
            task = task,
            canPause = canPause,
            onStop = onStop,
            onLowVersion = onLowVersion,
            onRemoved = onRemoved,
        )
    }
}
