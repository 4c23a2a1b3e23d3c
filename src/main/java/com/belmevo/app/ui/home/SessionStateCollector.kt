/*
 * Applies sign-in state changes to HomeViewModel: signing in starts audio and refreshes devices,
 * cover and connection, while signing out stops audio and clears per-user state and caches.
 */
package com.belmevo.app.ui.home

import com.belmevo.app.data.local.AgentTranscriptCache
import com.belmevo.app.data.local.GrokTranscriptCache
import kotlinx.coroutines.flow.FlowCollector

internal class SessionStateCollector<T>(private val model: HomeViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(signedIn: Boolean) {
        if (signedIn) {
            // Start device audio, then refresh devices immediately.
            model.deviceAudioCoordinator.start()
            model.refreshDevices()
            model.refreshHomeRemoteCover()

            model.connectionGate.refresh()
            // Auto-reconnect only after the gate refresh has finished.
            model.bleManager.autoConnectIfPaired()
        } else {
            // On logout, wipe per-user device, cover and transcript caches.
            model.deviceAudioCoordinator.stop()
            model._myDevices.value = emptyList()
            // The fetched flag is reset along with the list, so the empty list does not read as a
            // completed fetch.
            model._devicesFetched.value = false
            model._remoteCoverHost.value = null
            model._remoteCoverJpeg.value = null
            model.remoteCoverCache.wipe()
            model.bleManager.onLogout()
            model.agentDisplayMode.clearForLogout()
            // Transcript caches are referenced by type rather than through the view model, so they
            // are wiped directly.
            AgentTranscriptCache.wipe()
            GrokTranscriptCache.wipe()
            model.computerPaperCache.wipe()
        }
    }

}
