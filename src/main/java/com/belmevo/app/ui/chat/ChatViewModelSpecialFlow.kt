package com.belmevo.app.ui.chat

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Re-emits every value of the source flow as a set of strings.
internal class ChatViewModelSpecialFlow(private val source: Flow<*>) :
    Flow<java.util.HashSet<String>> {
    override suspend fun collect(collector: FlowCollector<java.util.HashSet<String>>) {
        // Only the outer HashSet type is checked at runtime; other values throw
        // ClassCastException, element types are unchecked.
        source.collect { value -> collector.emit(value as java.util.HashSet<String>) }
    }
}
