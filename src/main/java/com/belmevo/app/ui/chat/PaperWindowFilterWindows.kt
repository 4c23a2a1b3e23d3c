/*
 * The same bounds gating, applied to ChatPaperWindow values through
 * PaperWindowFilterWindowCollector.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PaperWindowFilterWindows(
    private val source: Flow<ChatPaperWindow>,
    private val model: ChatViewModel,
    private val bounds: ChatPaperBounds,
) : Flow<ChatPaperWindow> {
    override suspend fun collect(collector: FlowCollector<ChatPaperWindow>) {
        // Each collect subscribes to source again, and the collector checks the bounds at every
        // emission, not just once.
        source.collect(PaperWindowFilterWindowCollector(collector, model, bounds))
    }
}
