/*
 * Operator form that reports signaling availability to the session.
 */
package com.belmevo.app.ui.remote

operator fun RemoteMediaSession.invoke(value: Boolean) {
    signalAvailability(value)
}
