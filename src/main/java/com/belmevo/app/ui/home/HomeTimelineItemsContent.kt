/*
 * Renders one home timeline entry for a lazy list by index, drawing a history card or a voice
 * recording row. Each row's callbacks are remembered, keyed on the view model, context or item, so
 * recompositions reuse them until a key changes.
 */
package com.belmevo.app.ui.home

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class HomeTimelineItemsContent(
    private val items: List<HomeTimelineItem>,
    private val viewModel: HomeViewModel,
    private val context: Context,
    private val playingRecordingId: State<String?>,
) :
    @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // Only the first row gets no top gap, so the 9 dp spacing falls between rows: index 0
        // gives 0 dp and index 3 gives 9 dp.
        val topPadding = if (index == 0) 0.dp else 9.dp
        Box(
            modifier = Modifier
                .padding(horizontal = 8.dp, vertical = 0.dp)
                .then(
                    Modifier.padding(top = topPadding)
                ),
        ) {
            // Pair rows key their retry callback on the view model alone, while voice rows also
            // key on the item, so a changed item gets fresh callbacks. isPlaying reads the shared
            // State, so the row recomposes when playback switches recordings.
            when (item) {
                is HomeTimelineItem.Pair -> HistoryCard(
                    pair = item.pair,
                    onRetry = remember(viewModel) { ChatMessageRetry(viewModel) },
                )

                is HomeTimelineItem.Voice -> VoiceRecordingRow(
                    recording = item.recording,
                    aiReply = item.aiReply,
                    isPlaying = playingRecordingId.value == item.recording.id,
                    onPlay = remember(viewModel, item) { VoiceTogglePlay(viewModel, item) },
                    onRetranscribe = remember(viewModel, item) { VoiceReTranscribe(viewModel, item) },
                    onCopy = remember(context, item) {
                        VoiceCopyTranscript(
                            context,
                            item
                        )
                    },
                    onDelete = remember(viewModel, item) {
                        VoiceDelete(
                            viewModel,
                            item
                        )
                    },
                    onRetrySend = remember(viewModel, item) {
                        VoiceRetrySend(
                            viewModel,
                            item
                        )
                    },
                )
            }
        }
    }
}
