/*
 * Serves as the body of a flatMapLatest over (subId, windowKey, bounds) triples. Row lists from
 * paperRows are filtered by acceptsPaperRows, turned into a ChatPaperWindow, and then filtered by
 * acceptsPaperWindow, all against the same bounds.
 */
package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map

/**
 * flatMapLatest over the paper bounds.
 * Frozen paper emits empty.
 */
internal class ChatViewModelSpecialFlatMapLatest1(
    private val viewModel: ChatViewModel,
) {
    suspend operator fun invoke(
        collector: FlowCollector<ChatPaperWindow>,
        value: Triple<String, String, ChatPaperBounds>,
    ) {
        val (subId, windowKey, oldBounds) = value
        if (oldBounds.frozen) { collector.emitAll(emptyFlow<ChatPaperWindow>()); return }
        val stream = viewModel.paperRows(subId, windowKey, oldBounds)
            .filter { rows -> viewModel.acceptsPaperRows(rows, oldBounds) }
            .map { rows -> viewModel.paperWindowOf(rows, oldBounds, subId, windowKey) }
            .filter { window -> viewModel.acceptsPaperWindow(window, oldBounds) }
        // emitAll suspends until this stream completes or the collector is cancelled, for example
        // when flatMapLatest receives a new triple.
        collector.emitAll(stream)
    }
}
