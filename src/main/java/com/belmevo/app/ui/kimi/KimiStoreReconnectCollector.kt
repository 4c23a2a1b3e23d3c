/*
 * Handles watch events for one reconnect ticket and ignores them once the ticket is stale: "ready"
 * reloads history, and all other events go to consume.
 */
package com.belmevo.app.ui.kimi

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

internal class KimiStoreReconnectCollector(private val store: KimiStore, private val ticket: Long) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        if (!store.current(ticket)) return
        if (value.optString("type") == "ready") store.historyNow() else store.consume(value)
    }
}
