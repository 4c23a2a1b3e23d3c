/*
 * Handles events from the session-list watch stream and drops any that arrive after the view
 * model's watch generation or the current observation has moved on. Each accepted event resets the
 * shared backoff to 1000. Tool-call and session-change events are forwarded, and the listAfter
 * cursor is advanced.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref
import kotlin.math.max

internal class ListWatchCollector(
    private val watch: Int,
    private val viewModel: GrokChatViewModel,
    private val account: String,
    private val generation: Int,
    private val backoff: Ref.LongRef,
) : FlowCollector<QuanemexCloudAPI.GrokEvent> {
    override suspend fun emit(event: QuanemexCloudAPI.GrokEvent) {
        if (watch != viewModel.watchGeneration) return@emit
        if (
            !viewModel.isCurrentObservation(
                account,
                generation,
            )
        ) {
            return@emit
        }

        backoff.element =
            1000L
        when (event.kind) {
            "device_tool_call",
            "sessions_changed",
            -> viewModel.handleWatchEvent(
                event,
            )

            "watch_ok" -> {
                // For watch_ok the cursor only moves forward: a previous value of 50 with seq 40
                // keeps 50. By contrast, stream_open sets the cursor to seq outright.
                val previous =
                    viewModel.listAfter
                viewModel.listAfter =
                    max(previous, event.seq)
            }

            "stream_open" -> viewModel.listAfter =
                event.seq
            else -> Unit
        }
    }
}
