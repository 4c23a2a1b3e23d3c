/*
 * Interface a clipboard host implements: observable enabled state, event intake, and suspending
 * content application.
 */
package com.belmevo.app.ui.remote

import kotlinx.coroutines.flow.StateFlow

interface RemoteClipboardHost {
    val enabled: StateFlow<Boolean>

    fun event(event: RemoteClipboardEvent)

    suspend fun apply(content: RemoteClipboardContent): Boolean
}
