/*
 * Forwards each received transcript frame to the view model and records that at least one frame
 * arrived.
 */
package com.belmevo.app.ui.codex

import com.belmevo.app.data.model.CCFrame
import kotlinx.coroutines.flow.FlowCollector

internal class FrameCollector(private val vm: CodexSessionViewModel) : FlowCollector<CCFrame> {
    var receivedFrame = false
    /**
     * Each frame first signals liveness through onLiveFrame, then is applied.
     */
    override suspend fun emit(value: CCFrame) { receivedFrame = true; vm.onLiveFrame(); vm.applyFrame(value) }
}
