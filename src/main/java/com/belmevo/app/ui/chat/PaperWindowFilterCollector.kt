/*
 * Wraps a downstream collector and re-checks the captured bounds against the view model on every
 * emission, so any list that arrives after those bounds stop being current is dropped.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

/** Forwards rows only while [bounds] are still current for [model]. */
internal class PaperWindowFilterCollector(
    private val downstream: FlowCollector<List<ChatMessage>>,
    private val model: ChatViewModel,
    private val bounds: ChatPaperBounds,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        // A false check skips only this value; it neither ends collection nor throws.
        if (ChatViewModel.paperWindowCurrent(model, bounds)) downstream.emit(value)
    }
}
