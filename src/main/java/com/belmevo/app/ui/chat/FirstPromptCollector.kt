/*
 * Turns a collector of message lists into one that forwards, per list, the first message with
 * non-null visibleUserText, or null when none qualifies.
 */
package com.belmevo.app.ui.chat

import com.belmevo.app.data.model.ChatMessage

import kotlinx.coroutines.flow.FlowCollector

internal class FirstPromptCollector(
    private val downstream: FlowCollector<ChatMessage?>,
) : FlowCollector<List<ChatMessage>> {
    override suspend fun emit(value: List<ChatMessage>) {
        downstream.emit(
            value.firstOrNull {
                QuanemexCloudPromptPolicy.visibleUserText(it) != null
            },
        )
    }
}
