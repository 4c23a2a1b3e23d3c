/*
 * Forwards every emission of the voice DAO's getRecent flow for the given key.
 */
package com.belmevo.app.ui.home

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<Any?>.emitRecentVoice(model: HomeViewModel, key: String) {
    emitAll(model.voiceDao.getRecent(key, 50))
}
