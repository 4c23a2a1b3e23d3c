/*
 * Operator form that hands one incoming signal to the session.
 */
package com.belmevo.app.ui.remote

suspend operator fun RemoteMediaSession.invoke(signal: RemoteSignal) {
    receiveSignal(signal)
}
