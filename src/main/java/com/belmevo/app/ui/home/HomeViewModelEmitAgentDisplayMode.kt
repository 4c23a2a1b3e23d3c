/*
 * Forwards the display-mode flow of the key's agent engine, or a single null when no engine is
 * found.
 */
package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Any?>.emitAgentDisplayMode(model: HomeViewModel, key: String) {
    emitAll(model.agentEngine(key)?.let(model.agentDisplayMode::currentKey) ?: flowOf(null))
}
