package com.belmevo.app.ui.chat

import com.belmevo.app.websocket.QueuedMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps queued messages to the set of their non-null message ids.
 */

class ChatViewModelSpecialMap2Collector<T : List<QueuedMessage>>(private val downstream: FlowCollector<Set<String>>) : FlowCollector<T> {
    /**
     * Messages with a null msgId are skipped, duplicate ids collapse into one entry, and an empty
     * list emits an empty set.
     */
    override suspend fun emit(value: T) { downstream.emit(value.mapNotNullTo(HashSet()) { item -> item.msgId }) }
}
