/*
 * Runs the session's once-a-second receiver sampler until it stops.
 */
package com.belmevo.app.ui.remote

suspend fun RemoteMediaSession.runSampler() {
    sampleReceiver()
}
