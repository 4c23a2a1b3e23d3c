/*
 * Filters events from a single session's watch stream. Events are ignored once the watch
 * generation changes or the observation no longer matches this account, generation and session
 * key. Every accepted event resets the shared backoff to 1000 and goes to handleWatchEvent, with
 * no filtering by kind.
 */
package com.belmevo.app.ui.grok

import com.belmevo.app.data.remote.QuanemexCloudAPI
import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

internal class SessionWatchCollector(
    private val watch: Int,
    private val viewModel: GrokChatViewModel,
    private val account: String,
    private val generation: Int,
    private val session: QuanemexCloudAPI.GrokSession,
    private val backoff: Ref.LongRef,
) : FlowCollector<QuanemexCloudAPI.GrokEvent> {
    override suspend fun emit(event: QuanemexCloudAPI.GrokEvent) {
        if (watch != viewModel.watchGeneration) return@emit
        if (
            !viewModel.isCurrentObservation(
                account,
                generation,
                session.key,
            )
        ) {
            return@emit
        }

        backoff.element =
            1000L
        viewModel.handleWatchEvent(
            event,
        )
    }
}
