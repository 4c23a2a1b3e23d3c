/*
 * Flow collector that reports a playback failure with a short toast.
 */
package com.belmevo.app.ui.home

import android.content.Context
import android.widget.Toast
import com.belmevo.app.util.L10n
import kotlinx.coroutines.flow.FlowCollector

/**
 * 播放失败提示
 */
internal class HomeAudioFailedCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The emitted value is ignored, so every emission shows the same localized retry message.
        Toast.makeText(context, L10n.Media.audioFailedRetry, Toast.LENGTH_SHORT).show()
    }
}
