/*
 * Suspending calls that fetch a link task after a given revision within waitMs, answer one of its
 * interactions, or stop it.
 */
package com.belmevo.app.ui.computer

import org.json.JSONException

interface ComputerLinkTaskServing {
    suspend fun task(id: String, afterRevision: Int?, waitMs: Int): Pair<LinkTaskView, Boolean>
    @Throws(JSONException::class)
    suspend fun answer(linkTaskId: String, interactionId: String, kernelEpoch: String, decision: String)
    suspend fun stop(id: String): LinkTaskView
}
