/*
 * Builds the item content for the voice-recording list. Each index resolves its recording and
 * passes five remembered click handlers to VoiceRecordingRow. It also sets isPlaying by comparing
 * the shared playing id with recording.id, so while that id is null no row counts as playing.
 */
package com.belmevo.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.belmevo.app.data.model.VoiceRecording

internal fun HomeScreenRecordingItem20(
    items: List<VoiceRecording>,
    viewModel: HomeViewModel,
    context: Context,
    playingRecordingId: State<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val recording = items[index]
    val isPlaying = playingRecordingId.value == recording.id
    val play = remember(viewModel, recording) {
        // Each handler is keyed on its owner and the recording. A row keeps the same handler
        // objects across recompositions until its recording changes.
        VoiceRecordingPlayClick(viewModel, recording)
    }
    val retranscribe = remember(viewModel, recording) {
        VoiceRecordingRetranscribeClick(viewModel, recording)
    }
    val copy = remember(context, recording) {
        // Copy takes the Android context instead of the view model, so context is its key.
        VoiceRecordingCopyClick(context, recording)
    }
    val delete = remember(viewModel, recording) {
        VoiceRecordingDeleteClick(viewModel, recording)
    }
    val send = remember(viewModel, recording) {
        VoiceRecordingRetrySendClick(viewModel, recording)
    }
    VoiceRecordingRow(recording, null, isPlaying, play, retranscribe, copy, delete, send)
}
