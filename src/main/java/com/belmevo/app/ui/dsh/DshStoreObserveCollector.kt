/*
 * Handles each observe message for one ticket and ignores it once the store no longer holds that
 * ticket as current. A "ready" message refreshes history when a session id is set, marks the store
 * online and resets the shared attempt counter. Other messages go to the projection and are
 * published if accepted.
 */
package com.belmevo.app.ui.dsh

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.json.JSONObject

internal class DshStoreObserveCollector(
    private val store: DshStore,
    private val ticket: DshCommandIdentity,
    private val attempt: Ref.IntRef,
) : FlowCollector<JSONObject> {
    override suspend fun emit(value: JSONObject) {
        if (!store.current(ticket)) return
        if (value.optString("type") == "ready") {
            if (store.state.value.sessionId.isNotBlank()) store.historyNow()
            if (store.current(ticket)) {
                store.mutable.update {
                    it.copy(online = true)
                }
            }
            // The counter is a Ref.IntRef, so whoever passed it in sees this reset to zero.
            attempt.element = 0
        } else {
            val active = store.projection ?: return
            if (!active.accept(value)) return
            store.publish()
            // The error is thrown after publishing, so the closed state is shown before collection
            // stops.
            if (value.optString("kind") == "closed") error("dsh_closed")
            store.retireSettledReceipts()
        }
    }
}
