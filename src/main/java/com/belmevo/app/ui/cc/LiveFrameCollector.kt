/*
 * Collects live frames for a CCSessionViewModel, setting the shared BooleanRef on each one before
 * notifying the view model and applying the frame.
 */
package com.belmevo.app.ui.cc

import com.belmevo.app.data.model.CCFrame
import kotlinx.coroutines.flow.FlowCollector

internal class LiveFrameCollector(
    private val receivedFrame: kotlin.jvm.internal.Ref.BooleanRef,
    private val viewModel: CCSessionViewModel,
) : FlowCollector<CCFrame> {
    override suspend fun emit(value: CCFrame) {
        receivedFrame.element = true
        viewModel.notifyLiveFrame()
        viewModel.applyFrame(value)
    }
}
