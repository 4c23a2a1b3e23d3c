/*
 * Flow collector that shows each received string as a long toast.
 */
package com.belmevo.app.ui.home

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.FlowCollector

/**
 * 显示收到的提示文本
 */
internal class HomeAudioErrorCollector(
    private val context: Context,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // The text is shown exactly as emitted, with no localisation.
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }
}
