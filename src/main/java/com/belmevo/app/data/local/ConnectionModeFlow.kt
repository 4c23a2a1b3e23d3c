/*
 * Exposes a Preferences flow as normalized connection-mode strings; each collection collects the
 * source again through ConnectionModeCollector.
 */
package com.belmevo.app.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class ConnectionModeFlow(private val source: Flow<Preferences>) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(ConnectionModeCollector(collector))
    }
}
