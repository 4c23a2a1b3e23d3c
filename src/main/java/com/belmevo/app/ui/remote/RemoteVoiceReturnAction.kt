/*
 * Exposes the controller's voiceReturn call as a no-argument callback value.
 */
package com.belmevo.app.ui.remote

internal class RemoteVoiceReturnAction(
    private val controller: RemoteSessionController,
) : () -> Unit {
    override fun invoke() {
        controller.voiceReturn()
    }
}
