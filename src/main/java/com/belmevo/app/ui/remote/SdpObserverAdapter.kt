/*
 * Gives each SdpObserver callback an empty body, so subclasses override only the callbacks they
 * need.
 */
package com.belmevo.app.ui.remote

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

internal open class SdpObserverAdapter : SdpObserver {
    override fun onCreateSuccess(description: SessionDescription) {}
    override fun onSetSuccess() {}
    override fun onCreateFailure(error: String) {}
    override fun onSetFailure(error: String) {}
}
