/*
 * Holds the one active locate request as Compose state. start replaces any earlier request with
 * one carrying a higher nonce. finish acts only for the current owner, and cancel clears the
 * request.
 */
package com.belmevo.app.ui.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class QuanemexCloudPromptLocateController {
    private var nonce = 0
    var request by mutableStateOf<QuanemexCloudLocateRequest?>(null)
        internal set

    /** Starts a new locate request that supersedes any earlier one. */
    internal fun start(
        scope: String,
        targetId: String?,
        targetText: String?,
        boundary: String?,
    ) {
        nonce += 1
        request = QuanemexCloudLocateRequest(nonce, scope, targetId, targetText, boundary)
    }

    internal fun finish(owner: QuanemexCloudLocateRequest, failed: Boolean) {
        val active = request
        // A finish from a superseded request is ignored, so it cannot clear or fail a newer one.
        if (active == null || active.nonce != owner.nonce) return
        // On failure the request is kept with failed set rather than cleared.
        request = if (failed) owner.copy(failed = true) else null
    }

    fun cancel() {
        if (request != null) request = null
    }
}
