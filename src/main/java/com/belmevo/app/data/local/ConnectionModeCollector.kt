/*
 * Adapts a string collector to receive Preferences snapshots, casting each value and passing on
 * the normalized connection mode read from it.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.Preferences

class ConnectionModeCollector<T : Any>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p = value as Preferences
        collector.emit(
            PreferencesManager.normalizeConnectionMode(p[PreferencesManager.CONNECTION_MODE]),
        )
    }
}
